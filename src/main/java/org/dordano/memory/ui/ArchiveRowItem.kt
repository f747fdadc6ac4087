/*
 * Renders one lazy-list row with the current account name beside a text button; both read Compose
 * state holders shared with the caller. The button's click handler is an ArchiveScreenLogout built
 * from those same states, the API and the coroutine scope, so any change it makes is seen by every
 * composable reading them.
 */
package org.dordano.memory.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class ArchiveRowItem(
    private val account: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val api: ArchiveApi,
    private val results: MutableState<List<Message>>,
    private val query: MutableState<String>,
    private val searched: MutableState<String?>,
    private val restoring: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // A null account is shown as an empty string. weight(1f) gives the text all leftover
            // width, which keeps the button at the right edge, and the top padding lowers the text
            // to line up with the button.
            Text(account.value ?: "", modifier = Modifier.weight(1f).padding(top = 12.dp))
            // A new handler instance is built on each recomposition, and reading busy.value here
            // disables the button and re-renders the row whenever busy changes.
            TextButton(
                onClick = ArchiveScreenLogout(
                    api = api,
                    account = account,
                    results = results,
                    query = query,
                    searched = searched,
                    restoring = restoring,
                    scope = scope,
                    busy = busy,
                    status = status,
                ),
                enabled = !busy.value,
            ) { RowButtonLabel() }
        }
    }
}
