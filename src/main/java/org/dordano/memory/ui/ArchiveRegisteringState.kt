/*
 * Each invocation creates a new, separate Compose boolean state whose initial value is false.
 */
package org.dordano.memory.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ArchiveRegisteringState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
