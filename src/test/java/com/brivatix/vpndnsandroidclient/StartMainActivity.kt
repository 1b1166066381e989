/*
 * Prints the window title and then every text in the semantics tree once the UI is idle; it
 * asserts nothing.
 */
package com.brivatix.vpndnsandroidclient

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: launches MainActivity under Robolectric and prints the screen's texts. */
@RunWith(RobolectricTestRunner::class)
class StartMainActivity {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("── ${rule.activity.title} ──")
        // The unmerged tree lists child texts separately, and each node's Text value is a list,
        // hence flatMap.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
