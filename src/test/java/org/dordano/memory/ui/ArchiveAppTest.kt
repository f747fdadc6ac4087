package org.dordano.memory.ui

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.dordano.memory.stubs.ArchiveStandIns
import org.dordano.memory.stubs.PasskeyProviderStub
import org.dordano.memory.stubs.SmsStoreStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ArchiveAppTest {
    private val standIns = ArchiveStandIns(listOf("WELCOME"))
    // The app's coroutines resume on the main thread, as on a device; Compose's test default
    // resumes them on the threads of their requests, racing the screen's layout.
    private val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * standIns is the outer rule, so the server and the content providers exist before the
     * activity launches, and the server stops only after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(app)

    /**
     * Text fields are excluded because a field whose label equals the text would also match.
     */
    private fun click(text: String) = app.onNode(hasText(text) and hasClickAction() and !hasSetTextAction()).performClick()

    private fun type(label: String, text: String) = app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Waits up to 10 s. A clickable node counts only once it is enabled, so a button that still
     * shows its text while disabled does not end the wait early.
     */
    private fun waitFor(text: String) = app.waitUntil(10_000) {
        app.onAllNodes(hasText(text) and (isEnabled() or !hasClickAction())).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shows(vararg texts: String) = texts.forEach { app.onNodeWithText(it).assertIsDisplayed() }

    /**
     * The invitation parameter lets errorsShowInStatusLine try a code the server rejects.
     */
    private fun register(invitation: String = "WELCOME") {
        click("No account? Create one")
        type("Username", "alice")
        type("Invitation code", invitation)
        click("Create account")
    }

    private val preferences get() = app.activity.getSharedPreferences("archive-session", Context.MODE_PRIVATE)

    /**
     * This relies on a new ArchiveApi picking up the stored cookie, as
     * removeFromDeviceKeepsServerSession checks, so the messages land in the signed-in account.
     */
    private fun upload(vararg messages: JSONObject) = runBlocking { ArchiveApi(app.activity).importMessages(JSONArray(messages)) }

    private fun message(address: String, body: String, timestampMs: Long) = JSONObject()
        .put("address", address).put("body", body).put("timestampMs", timestampMs).put("direction", "received")

    @Test
    fun startShowsSignInForm() = shows("Sign in to your messages", "Username", "Sign in", "No account? Create one")

    @Test
    fun createAccountOpensIt() {
        register()
        waitFor("No messages.")
        shows("alice", "Sign out")
    }

    @Test
    fun signInWithPasskey() {
        register()
        waitFor("No messages.")
        click("Sign out")
        waitFor("Already have an account? Sign in")
        click("Already have an account? Sign in")
        click("Sign in")
        waitFor("No messages.")
        shows("alice")
    }

    @Test
    fun switchingShowsAndHidesInvitation() {
        click("No account? Create one")
        type("Invitation code", "WELCOME")
        click("Already have an account? Sign in")
        assertEquals(0, app.onAllNodes(hasText("Invitation code")).fetchSemanticsNodes().size)
        click("No account? Create one")
        shows("Create an account", "Create account")
        app.onNode(hasSetTextAction() and hasText("Invitation code")).assertTextEquals("Invitation code", "")
    }

    @Test
    fun storedSessionIsRestoredAtStart() {
        register()
        waitFor("No messages.")
        upload(message("+15550100", "Kept across starts", 1_700_000_000_000))
        // Any passkey prompt during the restart would now fail. Seeing the messages therefore
        // shows that the session came from storage. With the server stopped, the restore fails and
        // the form returns.
        PasskeyProviderStub.cancelNext = true
        app.activityRule.scenario.recreate()
        waitFor("Kept across starts")
        shows("alice")
        standIns.server.stop()
        app.activityRule.scenario.recreate()
        waitFor("Connection refused")
        shows("Username")
    }

    @Test
    fun searchFromKeyboardShowsMatchingRows() {
        register()
        waitFor("No messages.")
        upload(message("", "Lunch at noon?", 1_700_000_000_000), message("+15550100", "Dinner", 1_700_000_100_000))
        type("Search", "LUNCH")
        app.onNode(hasSetTextAction() and hasText("Search")).performImeAction()
        waitFor("Lunch at noon?")
        shows("Unknown", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(1_700_000_000_000)))
        app.onNodeWithText("Dinner").assertDoesNotExist()
        type("Search", "breakfast")
        app.onNode(hasSetTextAction() and hasText("Search")).performImeAction()
        waitFor("No messages.")
    }

    @Test
    fun importUploadsSmsAndMms() {
        // There are 101 SMS whose types alternate between 1 (inbox) and 2 (sent), plus one sent
        // MMS, for 102 messages in all. These go up as a batch of 100 and a batch of 2. Because
        // the MMS is sent, its recipient +15550122 is the address shown. The second import finds
        // all 102 already stored and reports 0.
        repeat(101) { SmsStoreStub.sms += SmsStoreStub.Sms("+15550100", "Text $it", 1_700_000_000_000 + it, 1 + it % 2) }
        SmsStoreStub.mms += SmsStoreStub.Mms(7, 1_700_000_200, 2, listOf("Photo caption"), mapOf(137 to "+15550111", 151 to "+15550122"))
        register()
        waitFor("No messages.")
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_SMS)
        click("Import SMS and MMS messages")
        click("Import")
        waitFor("Imported 102 new messages.")
        shows("Photo caption", "+15550122", "Text 100")
        click("Import SMS and MMS messages")
        click("Import")
        waitFor("Imported 0 new messages.")
        shadowOf(app.activity.application).denyPermissions(Manifest.permission.READ_SMS)
        click("Import SMS and MMS messages")
        click("Import")
        // With the permission denied, the import asks for it again, and answering no brings up the
        // settings hint.
        standIns.answerPermission(app.activity, false)
        waitFor("SMS access is required for import. You can enable it in the app\u2019s permission settings.")
    }

    @Test
    fun addedPasskeySignsIn() {
        register()
        waitFor("No messages.")
        click("Add passkey")
        waitFor("Add passkey")
        // After a second passkey is added, the first entry of the account's list is dropped, so
        // the later sign-in can only succeed with the added passkey.
        PasskeyProviderStub.passkeys.values.single().removeAt(0)
        click("Remove this account from device")
        click("Already have an account? Sign in")
        click("Sign in")
        waitFor("No messages.")
        shows("alice")
    }

    @Test
    fun removeFromDeviceKeepsServerSession() {
        register()
        waitFor("No messages.")
        // The server still knows the cookie saved before the removal: restoring it makes me()
        // answer "alice" even though the device forgot it.
        val cookie = preferences.getString("cookie", null)
        click("Remove this account from device")
        shows("Username")
        assertNull(preferences.getString("cookie", null))
        preferences.edit().putString("cookie", cookie).commit()
        assertEquals("alice", runBlocking { ArchiveApi(app.activity).me() })
    }

    @Test
    fun signOutEndsServerSession() {
        register()
        waitFor("No messages.")
        // Sign-out both clears the local cookie and ends the session on the server, so the
        // restored cookie gets a 401. The recreate shows that nothing is restored at start.
        val cookie = preferences.getString("cookie", null)
        click("Sign out")
        waitFor("Username")
        assertNull(preferences.getString("cookie", null))
        app.activityRule.scenario.recreate()
        shows("Username")
        preferences.edit().putString("cookie", cookie).commit()
        val status = runCatching { runBlocking { ArchiveApi(app.activity).me() } }.exceptionOrNull() as ApiError
        assertEquals(401, status.status)
    }

    @Test
    fun errorsShowInStatusLine() {
        // The rejected code leaves "WRONG" in the field, so it is replaced before the retry. The
        // cancelled creation and the later successful creation use the same typed values.
        register("WRONG")
        waitFor("This invitation code is not valid.")
        PasskeyProviderStub.cancelNext = true
        type("Invitation code", "WELCOME")
        click("Create account")
        waitFor("Passkey creation canceled.")
        click("Create account")
        waitFor("No messages.")
        click("Remove this account from device")
        click("Already have an account? Sign in")
        PasskeyProviderStub.cancelNext = true
        click("Sign in")
        waitFor("Sign-in canceled.")
    }

    @Test
    fun sessionEndedByServerReturnsToSignIn() {
        register()
        waitFor("No messages.")
        // An unknown session makes the next search get a 401 while a session is held. The screen
        // therefore resets to sign-in and the stored cookie is removed.
        preferences.edit().putString("cookie", "__Host-archive=ended").commit()
        app.onNode(hasSetTextAction() and hasText("Search")).performImeAction()
        waitFor("Please sign in again.")
        shows("Username")
        assertNull(preferences.getString("cookie", null))
    }
}
