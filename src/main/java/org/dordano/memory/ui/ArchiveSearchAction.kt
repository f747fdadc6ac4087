package org.dordano.memory.ui

import androidx.compose.runtime.MutableState

// Runs a search for the current query and stores its results.
internal class ArchiveSearchAction(
    private val api: ArchiveApi,
    private val query: MutableState<String>,
    private val results: MutableState<List<Message>>,
    private val searched: MutableState<String?>,
) : suspend () -> Unit {
    /**
     * Passes the state holder, not its value, so search gets the query current at each call.
     */
    override suspend fun invoke() {
        search(api, query, results, searched)
    }
}
