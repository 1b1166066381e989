package com.brivatix.vpndnsandroidclient.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.brivatix.vpndnsandroidclient.MainActivity
import com.brivatix.vpndnsandroidclient.models.enums.ConnectionStatus
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel
import com.brivatix.vpndnsandroidclient.waitForText
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val viewModel by lazy { ViewModelProvider(rule.activity)[MainViewModel::class.java] }

    @After
    fun disconnect() = viewModel.disconnect()

    private fun echoThroughProxy(message: String): String {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { echo ->
            thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))).use { client ->
                client.connect(InetSocketAddress("127.0.0.1", echo.localPort))
                client.getOutputStream().write(message.toByteArray())
                return String(ByteArray(message.length).also { DataInputStream(client.getInputStream()).readFully(it) })
            }
        }
    }

    @Test
    fun connectCarriesSocksTraffic_disconnectFreesPort_connectAgain() {
        viewModel.addResolver("127.0.0.2")
        rule.onNodeWithText("Connect").performClick()
        rule.waitForText("Connected")
        assertEquals("hello tunnel", echoThroughProxy("hello tunnel"))
        rule.onNodeWithText("📋").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("127.0.0.1:1080", clipboard.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText("Disconnect").performClick()
        rule.waitForText("Disconnected")
        ServerSocket(1080, 50, InetAddress.getByName("127.0.0.1")).close()

        rule.onNodeWithText("Connect").performClick()
        rule.waitForText("Connected")
        assertEquals("again", echoThroughProxy("again"))
    }

    @Test
    fun connectWithoutResolverStaysDisconnected() {
        viewModel.clearResolvers()
        rule.onNodeWithText("Connect").performClick()
        rule.waitForIdle()
        assertEquals(ConnectionStatus.Disconnected, viewModel.status.value)
        assertTrue(viewModel.log.lines.value.last().endsWith("no resolvers, add some in Resolvers"))
    }

    @Test
    fun mtuButtonsStepStages_huntWaitsAndMovesOnOrStops() {
        rule.onNodeWithText("▼ Down").performClick()
        rule.onNodeWithText("▼ Down").performClick()
        rule.waitForText("Upload 400  ·  Download 500  ·  DNS A")
        rule.onNodeWithText("▲ Up").performClick()
        rule.waitForText("MTU  ·  Stage 2")
        rule.onNodeWithText("Reset").performClick()
        rule.waitForText("MTU  ·  Stage 1")

        // The probe's names lead to a closed port here, so the hunt waits on each stage.
        viewModel.addResolver("127.0.0.2")
        rule.onNodeWithText("Connect").performClick()
        rule.waitForText("Reconnect Now")
        rule.onNodeWithText("Reconnect Now").performScrollTo().performClick()
        rule.waitForText("MTU  ·  Stage 2")
        rule.waitForText("Reconnect Now")
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        rule.waitForText("Reconnect Now", present = false)
        assertEquals(2, viewModel.mtuStage.value)
    }
}
