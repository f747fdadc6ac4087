/*
 * Runs the screen's user actions so that only one is in flight at a time and any failure ends up
 * as text in the status line. A 401 while a session is held also resets the screen to signed out.
 * Each helper takes the screen's state holders as parameters and writes them directly. A caller
 * passes search, or any other suspend block, as the action to archiveScreenRunAction.
 */
package org.dordano.memory.ui

import androidx.compose.runtime.MutableState
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** ArchiveScreen's runAction over state holders: one action at a time, failures in the status line. */
internal fun archiveScreenRunAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    api: ArchiveApi,
    account: MutableState<String?>,
    results: MutableState<List<Message>>,
    query: MutableState<String>,
    searched: MutableState<String?>,
    restoring: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    // A tap that arrives while an action runs is dropped, not queued. busy is set here, before
    // launch, so a second tap in the same frame is already rejected.
    if (busy.value) return
    busy.value = true
    // Clears the previous error so that it does not stay on screen next to the new action's
    // outcome.
    status.value = ""
    scope.launch {
        try {
            action()
        } catch (e: ApiError) {
            // A 401 while a session is held means the server ended it, so the screen returns to
            // sign-in. Without a session, for example during sign-in, only the message is shown.
            if (e.status == 401 && api.hasSession()) archiveScreenReset(api, account, results, query, searched, restoring)
            status.value = e.message ?: ""
        } catch (e: CreateCredentialCancellationException) {
            status.value = "Passkey creation canceled."
        } catch (e: GetCredentialCancellationException) {
            status.value = "Sign-in canceled."
        } catch (e: CancellationException) {
            // This is the JVM type that coroutine cancellation uses. It is rethrown so that a
            // cancelled scope ends quietly instead of showing an error. It must be caught before
            // the general Exception case below.
            throw e
        } catch (e: Exception) {
            status.value = e.localizedMessage ?: "Could not complete the request."
        } finally {
            // Runs on success, on every handled failure and on cancellation, so the buttons are
            // never left busy.
            busy.value = false
        }
    }
}

/** ArchiveScreen's reset() over state holders: forgets the session and the account's messages. */
internal fun archiveScreenReset(
    api: ArchiveApi,
    account: MutableState<String?>,
    results: MutableState<List<Message>>,
    query: MutableState<String>,
    searched: MutableState<String?>,
    restoring: MutableState<Boolean>,
) {
    api.forgetSession()
    account.value = null
    results.value = emptyList()
    query.value = ""
    searched.value = null
    restoring.value = false
}

/** ArchiveScreen's search() over state holders. */
internal suspend fun search(
    api: ArchiveApi,
    query: MutableState<String>,
    results: MutableState<List<Message>>,
    searched: MutableState<String?>,
) {
    // searched only changes after a successful search, and it holds the trimmed query. If
    // api.search throws, both results and searched keep their old values.
    results.value = api.search(query.value)
    searched.value = query.value.trim()
}
