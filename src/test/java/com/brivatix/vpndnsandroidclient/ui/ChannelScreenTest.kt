package com.brivatix.vpndnsandroidclient.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.brivatix.vpndnsandroidclient.MainActivity
import com.brivatix.vpndnsandroidclient.freePort
import com.brivatix.vpndnsandroidclient.stubs.ChannelApiServer
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel
import com.brivatix.vpndnsandroidclient.waitFor
import com.brivatix.vpndnsandroidclient.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val viewModel by lazy { ViewModelProvider(rule.activity)[MainViewModel::class.java] }
    private val port = freePort()
    private var server: ChannelApiServer? = null

    @After
    fun stop() {
        server?.stop()
        viewModel.disconnect()
    }

    private fun connectAndOpenChannel() {
        viewModel.setChannelServer("127.0.0.1", port)
        viewModel.addResolver("127.0.0.2")
        viewModel.connect()
        rule.onNodeWithText("Channel").performClick()
    }

    private fun clickInList(text: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun tabsAndPagesLoadThroughTheProxy() {
        server = ChannelApiServer(port).apply { start() }
        connectAndOpenChannel()
        rule.waitForText("News update 1: notes for readers.")
        rule.waitForText("Tech Notes")
        clickInList("Load More ↓")
        waitFor { viewModel.channelMessages.value.size == 13 && !viewModel.channelHasMore.value }
        clickInList("↻ Refresh")
        waitFor { viewModel.channelMessages.value.size == 10 }
        rule.onNodeWithText("Tech Notes").performClick()
        rule.waitForText("Tech update 1: notes for readers.")
    }

    @Test
    fun serverDownShowsErrorAndRetryLoadsOnceItIsUp() {
        connectAndOpenChannel()
        rule.waitForText("Retry")
        server = ChannelApiServer(port).apply { start() }
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("News update 1: notes for readers.")
    }
}
