/*
 * Logs out through a function object that can be passed wherever a () -> Unit click handler is
 * expected. Each call runs inside archiveScreenRunAction with the shared busy and status holders.
 */
package org.dordano.memory.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ArchiveScreenLogout(
    private val api: ArchiveApi,
    private val account: MutableState<String?>,
    private val results: MutableState<List<Message>>,
    private val query: MutableState<String>,
    private val searched: MutableState<String?>,
    private val restoring: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        archiveScreenRunAction(scope, busy, status, api, account, results, query, searched, restoring) {
            api.logout()
            // This reset runs only after api.logout() returns; if logout throws, this block skips
            // it.
            archiveScreenReset(api, account, results, query, searched, restoring)
        }
    }
}
