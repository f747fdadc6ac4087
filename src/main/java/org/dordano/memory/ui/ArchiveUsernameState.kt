/*
 * Works as a factory: every call yields its own Compose string state, initially empty.
 */
package org.dordano.memory.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ArchiveUsernameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
