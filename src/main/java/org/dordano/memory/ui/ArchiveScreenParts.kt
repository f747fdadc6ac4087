/*
 * Builds the sign-in form's callbacks and labels as objects over the screen's state holders. The
 * change handlers write raw input. SubmitAction runs sign-in or account creation and then a
 * search, all inside archiveScreenRunAction, so the form shares the screen's busy guard and status
 * line. The label builders return composable lambdas that read registering, so the text follows
 * the mode on recomposition.
 */
package org.dordano.memory.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Handlers and labels that the extracted screen parts share.

internal class UsernameChange(private val username: MutableState<String>) : (String) -> Unit {
    /**
     * Stores the field's full text unfiltered; trimming happens only at submit.
     */
    override fun invoke(value: String) {
        username.value = value
    }
}

internal class InvitationChange(private val invitation: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        invitation.value = value
    }
}

/** Signs in, or creates the account when registering, then searches the account's messages. */
internal class SubmitAction(
    private val api: ArchiveApi,
    private val activity: MainActivity,
    private val username: MutableState<String>,
    private val registering: MutableState<Boolean>,
    private val invitation: MutableState<String>,
    private val account: MutableState<String?>,
    private val query: MutableState<String>,
    private val results: MutableState<List<Message>>,
    private val searched: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val restoring: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Going through archiveScreenRunAction means that a submit during another action is ignored
     * and that failures, including a cancelled passkey prompt, are shown in the status line.
     */
    override fun invoke() {
        archiveScreenRunAction(scope, busy, status, api, account, results, query, searched, restoring) {
            // Both values are trimmed before use, so surrounding spaces never reach the server.
            val code = if (registering.value) invitation.value.trim() else null
            // account is set only if authenticate returns.
            account.value = api.authenticate(activity, username.value.trim(), code)
            // The search runs inside the same action, so busy stays set until results arrive. A
            // failing search still leaves the account signed in.
            ArchiveSearchAction(api, query, results, searched)()
        }
    }
}

/** Switches between sign-in and account creation, clearing the invitation code and the status. */
internal class ToggleRegisteringClick(
    private val registering: MutableState<Boolean>,
    private val invitation: MutableState<String>,
    private val status: MutableState<String>,
) : () -> Unit {
    /**
     * Clearing the code keeps an invitation typed in one mode from reappearing later. Clearing the
     * status keeps one mode's error out of the other.
     */
    override fun invoke() {
        registering.value = !registering.value
        invitation.value = ""
        status.value = ""
    }
}

/**
 * The label reads registering when composed, so it switches between the two texts without being
 * rebuilt.
 */
internal fun SubmitButtonLabel(registering: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (registering.value) "Create account" else "Sign in")
}

internal fun ToggleRegisteringLabel(registering: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (registering.value) Text("Already have an account? Sign in") else Text("No account? Create one")
}

@Composable
internal fun RowButtonLabel() = Text("Sign out")

@Composable
internal fun SearchFieldLabel() = Text("Search")
