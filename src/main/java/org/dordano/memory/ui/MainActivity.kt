/*
 * Shows one Compose screen that restores a stored session, signs in or registers, searches stored
 * messages and imports the device's SMS through importSms. MainActivity only installs the screen.
 * ArchiveScreen keeps its UI state in remembered holders and passes several of them to
 * archiveScreenItem, ArchiveRowItem and ArchiveSearchField, so those helpers read and write the
 * same state. Every network action goes through runAction, which runs one action at a time using
 * busy and turns failures into the status text. On first composition, an existing session starts
 * restore, which loads the account and then runs a search.
 */
package org.dordano.memory.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The app's only screen: ArchiveScreen, talking to the Archive server of the manifest. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity itself is passed so the screen can run credential requests, such as
        // addPasskey, and permission checks against it.
        setContent { MaterialTheme { ArchiveScreen(this, ArchiveApi(this)) } }
    }
}

/** Account, search and import screen backed by the Archive server. */
@Composable
internal fun ArchiveScreen(activity: MainActivity, api: ArchiveApi) {
    val scope = rememberCoroutineScope()
    // Each state is kept as a holder object as well as a delegated var, because the holders are
    // handed to helper composables that change the same values.
    val accountState = remember { mutableStateOf<String?>(null) }
    var account by accountState
    // Starts true only when the api already holds a session, so the spinner shows at once and the
    // startup effect knows it must restore.
    val restoringState = remember { mutableStateOf(api.hasSession()) }
    var restoring by restoringState
    // Username, the registering flag and the query use rememberSaveable, while the plain remember
    // states here start over whenever the screen is recreated.
    val usernameState = rememberSaveable(init = ArchiveUsernameState)
    var username by usernameState
    val registeringState = rememberSaveable(init = ArchiveRegisteringState)
    var registering by registeringState
    val invitationState = remember { mutableStateOf("") }
    var invitation by invitationState
    val queryState = rememberSaveable(init = ArchiveQueryState)
    var query by queryState
    val resultsState = remember { mutableStateOf(emptyList<Message>()) }
    var results by resultsState
    val searchedState = remember { mutableStateOf<String?>(null) }
    var searched by searchedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    var confirmImport by remember { mutableStateOf(false) }
    // Created once and reused for every message row, with a medium date and a short time.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    // Clears both the api session and every account-bound value on screen. Setting restoring to
    // false lets the sign-in form appear even when this runs during a restore.
    fun reset() {
        api.forgetSession()
        account = null
        results = emptyList()
        query = ""
        searched = null
        restoring = false
    }

    // If api.search throws, results and searched keep their old values. searched holds the trimmed
    // query so the empty-result text shows only after a search has finished.
    suspend fun search() {
        results = api.search(query)
        searched = query.trim()
    }

    /** Runs one action at a time, reporting failures in the status line. */
    fun runAction(action: suspend () -> Unit) {
        // A tap while another action runs is dropped, not queued. The finally block below clears
        // busy again.
        if (busy) return
        busy = true
        // Clears the previous message so an old error does not stay next to a new attempt.
        status = ""
        scope.launch {
            try {
                action()
            } catch (e: ApiError) {
                // An expired session is dropped so the user can sign in again.
                if (e.status == 401 && api.hasSession()) reset()
                // An error with no message sets an empty status, which hides the status line.
                status = e.message ?: ""
            } catch (e: CreateCredentialCancellationException) {
                status = "Passkey creation canceled."
            } catch (e: GetCredentialCancellationException) {
                status = "Sign-in canceled."
            } catch (e: CancellationException) {
                // Rethrown before the general catch, so cancelling the coroutine does not appear
                // as an error.
                throw e
            } catch (e: Exception) {
                status = e.localizedMessage ?: "Could not complete the request."
            } finally {
                busy = false
            }
        }
    }

    // If me() throws, the search is skipped, but restoring still turns false so the form and the
    // error can show.
    fun restore() = runAction {
        // A failed fetch ends the spinner too, so the status line shows the error above the form.
        try {
            account = api.me()
        } finally {
            restoring = false
        }
        search()
    }

    fun importMessages() = runAction {
        // The progress callback overwrites status while the import runs. For example, a count of 1
        // gives "Imported 1 new message.", and 0 gives "Imported 0 new messages.".
        val count = importSms(activity, api) { status = "Importing\u2026 $it" }
        // Refreshes the list with the current query so newly imported messages can appear.
        search()
        status = "Imported $count new ${if (count == 1) "message" else "messages"}."
    }

    // Runs once when the screen enters composition and reads restoring only at that moment.
    LaunchedEffect(Unit) {
        if (restoring) restore()
    }

    // Receives the result of the runtime permission request started from the dialog. If access is
    // granted, the import continues.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            importMessages()
        } else {
            status = "SMS access is required for import. You can enable it in the app\u2019s permission settings."
        }
    }

    Surface(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The list shows one of three states: a spinner while restoring, the sign-in forms
            // when there is no account, or the signed-in view.
            if (restoring) {
                item { CircularProgressIndicator(Modifier.padding(vertical = 48.dp)) }
            } else if (account == null) {
                // New-account and passkey sign-in forms.
                item(
                    content = archiveScreenItem(
                        usernameState, invitationState, registeringState, statusState, busyState, api, activity,
                        accountState, queryState, resultsState, searchedState, scope, restoringState,
                    ),
                )
                if (status.isNotEmpty()) item { Text(status, color = MaterialTheme.colorScheme.error) }
            } else {
                // Header plus message search and all account/import actions.
                item {
                    // The helper returns a lambda, which is called here with the item scope as its
                    // receiver.
                    ArchiveRowItem(
                        accountState, busyState, api, resultsState, queryState, searchedState, restoringState, scope, statusState,
                    )(this)
                    Text(
                        "Stored only in your private Archive on the configured server.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Goes through runAction so that a canceled or failed passkey creation shows
                    // in the status line.
                    OutlinedButton({ runAction { api.addPasskey(activity) } }, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Add passkey")
                    }
                    // Calls reset directly, with no network call. The button is still disabled
                    // while busy.
                    TextButton({ reset() }, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Remove this account from device")
                    }
                    ArchiveSearchField(
                        queryState, busyState, api, resultsState, searchedState, scope, statusState, accountState, restoringState,
                    )(this)
                    Button({ runAction { search() } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Search") }
                    // Opens the confirmation dialog instead of importing right away.
                    OutlinedButton({ confirmImport = true }, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Import SMS and MMS messages")
                    }
                    if (status.isNotEmpty()) Text(status, color = MaterialTheme.colorScheme.error)
                }

                if (searched != null && results.isEmpty()) item { Text("No messages.") }
                // Each row is keyed by message id, so its composition follows the message when the
                // results change.
                items(results) { message -> key(message.id) {
                    Text(
                        dateFormat.format(Date(message.timestamp)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // An empty address is shown as "Unknown".
                    Text(message.address.ifEmpty { "Unknown" }, style = MaterialTheme.typography.titleSmall)
                    Text(message.body)
                } }
            }
        }
    }

    // The dialog is drawn outside the Surface, over the list.
    if (confirmImport) {
        AlertDialog(
            onDismissRequest = { confirmImport = false },
            confirmButton = {
                Button({
                    // The dialog closes before either path, so it does not stay open during the
                    // permission prompt.
                    confirmImport = false
                    // If READ_SMS is already granted, the import starts at once. Otherwise the
                    // launcher asks for it, and its callback starts the import.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        importMessages()
                    } else {
                        permission.launch(Manifest.permission.READ_SMS)
                    }
                }) { Text("Import") }
            },
            dismissButton = {
                TextButton({ confirmImport = false }) { Text("Cancel") }
            },
            title = { Text("Import messages?") },
            text = {
                Text("Sent and received text messages, phone numbers, and dates will be uploaded to " + account + "\u2019s Archive account.")
            },
        )
    }
}
