/*
 * Wraps the archive server's JSON HTTP API, with the server origin read from manifest meta-data
 * and the session cookie kept in private shared preferences. Every call goes through request,
 * which attaches the stored cookie, POSTs JSON when a payload is given, turns non-2xx statuses
 * into ApiError, and saves a new cookie only when asked. authenticate and addPasskey run a
 * start/finish exchange with a Credential Manager passkey prompt in between. Only authenticate
 * stores a cookie, so it has to succeed before calls that rely on the session, such as me,
 * importMessages or search.
 */
package org.dordano.memory.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.core.content.edit
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import java.io.IOException
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ArchiveApi(context: Context) {
    /**
     * Read once at construction; if the key is absent, error throws IllegalStateException and the
     * object is never built.
     */
    private val origin = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
        .getString("archive.origin")
        ?: error("Missing archive.origin in the app manifest.")
    private val preferences = context.getSharedPreferences("archive-session", Context.MODE_PRIVATE)

    /**
     * Checks only that a cookie is stored locally, not that the server still accepts it.
     */
    fun hasSession(): Boolean = preferences.contains("cookie")

    fun forgetSession() {
        preferences.edit { remove("cookie") }
    }

    /**
     * Runs on the IO dispatcher; without a payload the call is a GET, with one a POST, and a blank
     * body yields an empty JSONObject.
     */
    private suspend fun request(
        path: String,
        payload: JSONObject? = null,
        captureSession: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("$origin$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Redirects are not followed, so a 3xx status falls outside 200..299 and is thrown as
            // ApiError.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Origin", origin)
            // The stored cookie, if any, goes on every request, including the auth start calls.
            preferences.getString("cookie", null)?.let { connection.setRequestProperty("Cookie", it) }

            if (payload != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            }

            val status = connection.responseCode
            if (status !in 200..299) {
                // Uses the JSON "error" field of the error body; a missing or unparsable body
                // gives the generic text, e.g. status 404 becomes "The server returned HTTP 404."
                val message = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?.let { runCatching { JSONObject(it).getString("error") }.getOrNull() }
                throw ApiError(status, message ?: "The server returned HTTP $status.")
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val response = if (body.isBlank()) JSONObject() else JSONObject(body)

            // Only the auth finish call sets captureSession, so other responses never replace the
            // stored cookie.
            if (captureSession) {
                val cookies = connection.getHeaderField("Set-Cookie") ?: throw IOException("Missing session cookie.")
                // Only a single, secure, non-empty __Host-archive cookie is accepted as the session.
                val cookie = HttpCookie.parse(cookies).single()
                if (cookie.name != "__Host-archive" || !cookie.secure || cookie.value.isEmpty())
                    throw IOException("Invalid session cookie.")
                // Stored as name=value so it can be sent back unchanged in the Cookie header.
                preferences.edit { putString("cookie", "${cookie.name}=${cookie.value}") }
            }
            response
        } finally {
            // Runs on success and on every thrown error, so connections are not left open.
            connection.disconnect()
        }
    }

    suspend fun authenticate(
        activity: ComponentActivity,
        username: String,
        invitation: String?,
    ): String {
        // Picks both endpoints, e.g. /api/auth/register/start and /api/auth/register/finish when
        // an invitation is given.
        val operation = if (invitation == null) "login" else "register"
        val start = JSONObject().put("username", username).apply {
            if (invitation != null) {
                put("inviteCode", invitation)
                put("platformPasskey", true)
            }
        }

        val challenge = request("/api/auth/$operation/start", start)
        // The server's publicKey object is handed to Credential Manager as a JSON string of
        // WebAuthn options.
        val options = challenge.getJSONObject("publicKey").toString()
        val credentials = CredentialManager.create(activity)
        // Without an invitation an existing passkey is used; otherwise a new one is registered.
        val credentialJson = if (invitation == null) {
            val login = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options)))
            (credentials.getCredential(activity, login).credential as PublicKeyCredential)
                .authenticationResponseJson
        } else {
            (credentials.createCredential(activity, CreatePublicKeyCredentialRequest(options))
                as CreatePublicKeyCredentialResponse).registrationResponseJson
        }
        // challengeId ties this finish request to the challenge returned by start.
        val finish = JSONObject()
            .put("challengeId", challenge.getString("challengeId"))
            .put("credential", JSONObject(credentialJson))

        // The session cookie is saved inside request before the username from the finish response
        // is returned.
        return request("/api/auth/$operation/finish", finish, captureSession = true).getString("username")
    }

    /** Registers a new passkey for the signed-in account, which the session cookie names. */
    suspend fun addPasskey(activity: ComponentActivity) {
        val challenge = request("/api/auth/passkey/start", JSONObject())
        val options = challenge.getJSONObject("publicKey").toString()
        val response = CredentialManager.create(activity)
            .createCredential(activity, CreatePublicKeyCredentialRequest(options)) as CreatePublicKeyCredentialResponse
        val finish = JSONObject()
            .put("challengeId", challenge.getString("challengeId"))
            .put("credential", JSONObject(response.registrationResponseJson))
        // No cookie is captured here; the existing session identifies the account.
        request("/api/auth/passkey/finish", finish)
    }

    suspend fun me(): String = request("/api/me").getString("username")

    suspend fun logout() {
        request("/api/auth/logout", JSONObject())
        // Runs only if the server call succeeds; if request throws, the stored cookie is kept.
        forgetSession()
    }

    /**
     * Returns the server's "imported" count for the batch sent.
     */
    @Throws(JSONException::class)
    suspend fun importMessages(batch: JSONArray): Int =
        request("/api/sms/import", JSONObject().put("messages", batch)).getInt("imported")

    suspend fun search(query: String): List<Message> {
        // Encoded so spaces, & and = in the query cannot break the query string; a space becomes
        // +.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val response = request("/api/sms/search?q=$encoded").getJSONArray("messages")
        // A direction of "sent" maps to true; any other value maps to false.
        return List(response.length()) { response.getJSONObject(it) }.map {
            Message(
                it.getString("address"),
                it.getString("body"),
                it.getLong("timestampMs"),
                it.getString("direction") == "sent",
            )
        }
    }
}
