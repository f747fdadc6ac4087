/*
 * Renders a single-line outlined text field that edits the shared query state and starts a search
 * from the keyboard's search key. Each keystroke writes the new text straight into query. Pressing
 * search calls archiveScreenRunAction with the scope, the busy and status states and the other
 * shared states, and passes it a block that calls search with the api, query, results and
 * searched. Because busy.value is read for enabled, the field recomposes and is disabled while
 * busy is true.
 */
package org.dordano.memory.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

import kotlinx.coroutines.CoroutineScope

internal class ArchiveSearchField(
    private val query: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val api: ArchiveApi,
    private val results: MutableState<List<Message>>,
    private val searched: MutableState<String?>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val account: MutableState<String?>,
    private val restoring: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // remember(query) keeps one onValueChange lambda across recompositions for as long as the
        // same query holder is passed in. ImeAction.Search makes the keyboard show a search key,
        // which fires onSearch.
        OutlinedTextField(
            value = query.value,
            onValueChange = remember(query) { { value: String -> query.value = value } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { SearchFieldLabel() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    archiveScreenRunAction(
                        scope = scope,
                        busy = busy,
                        status = status,
                        api = api,
                        account = account,
                        results = results,
                        query = query,
                        searched = searched,
                        restoring = restoring,
                    ) { search(api, query, results, searched) }
                },
            ),
            singleLine = true,
        )
    }
}
