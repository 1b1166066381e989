/*
 * Drives MainActivity under Robolectric through its Compose UI. Each test clicks navigation labels
 * or buttons by their visible text, then waits for text on the resulting screen. One test writes
 * lines straight into the activity's MainViewModel log and follows them to the Logs screen and,
 * through Copy All, to the system clipboard.
 */
package com.brivatix.vpndnsandroidclient

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to 5 seconds before asserting, because a screen opened by a
     * click may not be composed yet. onNodeWithText then needs exactly one match.
     */
    private fun showsText(text: String) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun startsOnHomeWithSixRoutes_helpAndChannelOpen() {
        listOf("Home", "Channel", "Resolvers", "Logs", "Settings", "Help").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        showsText("Disconnected")
        rule.onNodeWithText("Help").performClick()
        showsText("راهنمای استفاده")
        showsText("این برنامه چیست؟")
        rule.onNodeWithText("Channel").performClick()
        showsText("Connect VPN to view channel")
    }

    @Test
    fun logLinesReachLogsScreen_copyAllPutsThemOnClipboard() {
        // The provider is built on the activity, so it returns the same MainViewModel the screens
        // observe, and lines logged here reach the Logs screen.
        val viewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        viewModel.log.info("first line")
        viewModel.log.error("second line")
        rule.onNodeWithText("Logs").performClick()
        // Matched as a substring because each displayed line carries more than the level tag and
        // message.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("[ERROR] second line", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Copy All").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Each copied line starts with a prefix that ends at its first space. substringAfter drops
        // it, leaving the level tag and message in the order they were logged.
        assertEquals(listOf("[INFO] first line", "[ERROR] second line"), clip.lines().map { it.substringAfter(' ') })
    }

    @Test
    fun questionMarkNextToMtuOpensHelpAtAntiDpiSection() {
        rule.onNodeWithText("?").performClick()
        showsText("راهنمای عبور از سانسور")
        showsText("۱. ریزالور بیشتر پیدا کنید")
    }
}
