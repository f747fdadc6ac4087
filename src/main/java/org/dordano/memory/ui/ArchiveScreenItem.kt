/*
 * Returns a lazy-list item lambda that draws a sign-in or registration form, switching its title,
 * fields and labels on the registering flag. All state comes in as MutableState holders shared
 * with the caller, so the handler objects write into the same state the rest of the screen reads
 * on recomposition. Submitting passes every holder to SubmitAction, and the text button flips
 * between the two modes. While busy is true, the text fields, the submit button and the toggle are
 * all disabled.
 */
package org.dordano.memory.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Sign-in / registration form shown as a lazy list item.
internal fun archiveScreenItem(
    username: MutableState<String>,
    invitation: MutableState<String>,
    registering: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    api: ArchiveApi,
    activity: MainActivity,
    account: MutableState<String?>,
    query: MutableState<String>,
    results: MutableState<List<Message>>,
    searched: MutableState<String?>,
    scope: CoroutineScope,
    restoring: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The title is chosen from registering on each recomposition, so flipping the mode changes
        // the heading at once.
        Text(
            if (registering.value) "Create an account" else "Sign in to your messages",
            style = MaterialTheme.typography.titleLarge
        )
        // The change handler is remembered with the username holder as its key, so one instance is
        // reused across recompositions until a different holder is passed in.
        OutlinedTextField(
            username.value,
            remember(username) { UsernameChange(username) },
            Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !busy.value,
            label = { Text("Username") }
        )
        // The invitation field exists only in registration mode, and PasswordVisualTransformation
        // masks what is typed into it.
        if (registering.value) {
            OutlinedTextField(
                invitation.value,
                remember(invitation) { InvitationChange(invitation) },
                Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !busy.value,
                label = { Text("Invitation code") },
                visualTransformation = PasswordVisualTransformation()
            )
        }
        // An invitation code is only required when registering.
        val enabled = !busy.value && username.value.isNotBlank() && (!registering.value || invitation.value.isNotBlank())
        // Using the enabled rule above: with username "ann", registering true and invitation "",
        // the button is disabled; switching to sign-in enables it. SubmitAction is built anew on
        // every recomposition, unlike the remembered handlers.
        Button(
            onClick = SubmitAction(
                api,
                activity,
                username,
                registering,
                invitation,
                account,
                query,
                results,
                searched,
                scope,
                busy,
                status,
                restoring
            ), enabled = enabled, content = SubmitButtonLabel(registering)
        )
        // The toggle handler is remembered with the three holders it receives as keys, so it is
        // rebuilt only when one of them is replaced.
        TextButton(
            remember(registering, invitation, status) { ToggleRegisteringClick(registering, invitation, status) },
            enabled = !busy.value,
            content = ToggleRegisteringLabel(registering)
        )
    }
}
