/*
 * Stand-in for the phone's passkey provider behind androidx.credentials.CredentialManager (stubs/:
 * compiled with the tests, never part of the app). It makes a new credential id for each creation
 * request, remembers it for the request's relying party, and answers sign-in requests with one it
 * holds; it signs nothing. Set cancelNext to have the next request cancelled as by the user.
 */
package org.dordano.memory.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

class PasskeyProviderStub(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        /** Credential ids by relying party id. */
        val passkeys = mutableMapOf<String, MutableList<String>>()
        var cancelNext = false
    }

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // The cancellation signal is ignored, unlike a real provider, which stops a pending
        // request when it is cancelled; here only cancelNext produces a cancellation.
        if (cancelNext) return executor.execute { cancelNext = false; callback.onError(CreateCredentialCancellationException()) }
        val options = JSONObject((request as CreatePublicKeyCredentialRequest).requestJson)
        val id = encode(UUID.randomUUID().toString().toByteArray())
        passkeys.getOrPut(options.getJSONObject("rp").getString("id")) { mutableListOf() } += id
        val json = credential(id, "webauthn.create", options.getString("challenge"), options.getJSONObject("rp").getString("id"))
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(json)) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        if (cancelNext) return executor.execute { cancelNext = false; callback.onError(GetCredentialCancellationException()) }
        val options = JSONObject((request.credentialOptions.first() as GetPublicKeyCredentialOption).requestJson)
        val allowed = options.optJSONArray("allowCredentials")?.let { list -> List(list.length()) { list.getJSONObject(it).getString("id") } }
        val rpId = options.getString("rpId")
        // Takes the most recently created matching id with no user choice, whereas the real
        // Credential Manager shows its picker so the user selects a passkey.
        val id = passkeys[rpId].orEmpty().lastOrNull { allowed == null || it in allowed }
            ?: return executor.execute { callback.onError(NoCredentialException("No passkey for $rpId.")) }
        val json = credential(id, "webauthn.get", options.getString("challenge"), rpId)
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(json))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun credential(id: String, type: String, challenge: String, rpId: String): String {
        val clientData = JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rpId")
        val response = JSONObject().put("clientDataJSON", encode(clientData.toString().toByteArray()))
        // Unlike a real WebAuthn response, this JSON carries only clientDataJSON, with no
        // authenticatorData, signature, attestationObject or userHandle.
        return JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response).toString()
    }
}
