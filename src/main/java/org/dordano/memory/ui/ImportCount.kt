/*
 * Switches to the main dispatcher and writes an import summary into the given Compose state; for
 * example, a checked value of 3 gives "Imported 3 message(s)".
 */
package org.dordano.memory.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun importCount(checked: Int, status: MutableState<String>) =
    withContext(Dispatchers.Main) { status.value = "Imported $checked message(s)" }
