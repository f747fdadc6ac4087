/*
 * The start command's launcher (stubs/, never part of the app): runs MainActivity under Robolectric,
 * the Android host here, with the stand-ins of ArchiveStandIns, does the steps the system property
 * "steps" names and prints what the screen shows after each; README's Start section lists its
 * system properties.
 */
package org.dordano.memory.stubs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import org.dordano.memory.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ArchiveLauncher {
    // The app's coroutines resume on the main thread, as on a device; Compose's test default
    // resumes them on the threads of their requests, racing the screen's layout.
    private val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val standIns = ArchiveStandIns(property("archive.invitations", ","))

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(app)

    private fun property(name: String, separator: String) =
        System.getProperty(name).orEmpty().split(separator).filter { it.isNotBlank() }

    @Test
    fun start() {
        for (row in property("sms", ";").map { it.split("|") }) {
            SmsStoreStub.sms += SmsStoreStub.Sms(row[0], row[1], row[3].toLong(), row[2].toInt())
        }
        for (row in property("mms", ";").map { it.split("|") }) {
            val type = if (row[2] == "2") 151 else 137
            SmsStoreStub.mms += SmsStoreStub.Mms(row[0].toLong(), row[1].toLong(), row[2].toInt(), listOf(row[3]), mapOf(type to row[4]))
        }
        show("start")
        for (step in property("steps", ";")) {
            val (label, text) = step.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                text != null -> app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
                step.startsWith("enter:") -> app.onNode(hasSetTextAction() and hasText(step.substring(6))).performImeAction()
                step == "allow" || step == "deny" -> standIns.answerPermission(app.activity, step == "allow")
                step == "cancel" -> PasskeyProviderStub.cancelNext = true
                step == "restart" -> app.activityRule.scenario.recreate()
                else -> app.onNode(hasText(step) and hasClickAction() and !hasSetTextAction()).performClick()
            }
            show(step)
        }
    }

    /** Waits until the screen stops changing (requests run on other threads), then prints it. */
    private fun show(step: String) {
        var shown = ""
        var still = 0
        while (still < 5) {
            app.waitForIdle()
            val screen = app.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("") { describe(it) }
            if (screen == shown) still++ else still = 0
            shown = screen
            Thread.sleep(100)
        }
        println("== after: $step\n$shown")
    }

    private fun describe(node: SemanticsNode, indent: String = ""): String {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val line = when {
            SemanticsProperties.EditableText in config -> "[$text: ${config[SemanticsProperties.EditableText]}]"
            SemanticsProperties.ProgressBarRangeInfo in config -> "(loading)"
            text == null -> null
            SemanticsActions.OnClick in config -> "($text)" + if (SemanticsProperties.Disabled in config) " disabled" else ""
            else -> text
        }
        return (line?.let { "$indent$it\n" } ?: "") + node.children.joinToString("") { describe(it, "$indent  ") }
    }
}
