package com.brivatix.vpndnsandroidclient.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.brivatix.vpndnsandroidclient.LoopbackResolver
import com.brivatix.vpndnsandroidclient.MainActivity
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel
import com.brivatix.vpndnsandroidclient.waitFor
import com.brivatix.vpndnsandroidclient.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolversScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val viewModel by lazy { ViewModelProvider(rule.activity)[MainViewModel::class.java] }

    @Before
    fun emptyListAndHistory() {
        viewModel.resetResolvers()
        viewModel.clearResolvers()
    }

    private fun awaitWork() = waitFor(20_000) { viewModel.resolverWork.value == null }

    @Test
    fun addPingAndDeepTestFromTheScreen() = LoopbackResolver("127.0.0.2").use {
        rule.onNodeWithText("Resolvers").performClick()
        for (ip in listOf("127.0.0.2", "127.0.0.3", "not-an-ip", "127.0.0.2")) {
            rule.onNode(hasSetTextAction()).performTextReplacement(ip)
            rule.onNodeWithContentDescription("Add").performClick()
        }
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), viewModel.resolvers.value)
        viewModel.importResolvers((20..31).joinToString(" ") { "127.0.0.$it" })

        rule.onAllNodesWithContentDescription("Ping")[0].performClick()
        waitFor { viewModel.resolverPings.value.keys == viewModel.resolvers.value.toSet() }
        rule.waitForText("timeout")
        assertTrue(viewModel.resolverPings.value.getValue("127.0.0.2") >= 0)

        rule.onNodeWithContentDescription("Deep Test").performClick()
        rule.waitForText("★ 4-Phase Verified")
        assertEquals(listOf("127.0.0.2"), viewModel.resolvers.value)
    }

    @Test
    fun scanOfLoopbackRangeAddsExactlyTheAnsweringAddresses() =
        LoopbackResolver("127.0.0.10").use { LoopbackResolver("127.0.0.12").use {
            assertFalse(viewModel.scan(emptySet(), "127.0.0.8/33"))
            assertTrue(viewModel.scan(emptySet(), "127.0.0.8/29"))
            awaitWork()
            val answering = setOf("127.0.0.10", "127.0.0.12")
            assertEquals(answering, viewModel.resolvers.value.toSet())
            assertEquals(answering, viewModel.resolverPings.value.keys)
            viewModel.clearResolvers()
            rule.onNodeWithText("Resolvers").performClick()
            rule.onNodeWithText("Cache").performClick()
            rule.onNodeWithText("Load Cached Resolvers").performClick()
            assertEquals(answering, viewModel.resolvers.value.toSet())
        } }

    @Test
    fun deepTestDropsFailingResolversAndPutsStarredFirst() {
        // Answers all, but slowly to the phase-2 query, so ping order alone would put it last.
        val steady = LoopbackResolver("127.0.0.4") { _, index -> if (index == 1) Thread.sleep(60); true }
        // Passes phases 1 to 3, then loses half of the burst.
        val lossy = LoopbackResolver("127.0.0.5") { _, index -> index < 3 || index % 2 == 0 }
        // Ignores names longer than a short one.
        val shortNames = LoopbackResolver("127.0.0.6") { name, _ -> name.length < 100 }
        listOf(lossy, shortNames, steady).use {
            viewModel.importResolvers("127.0.0.5 127.0.0.6 127.0.0.4")
            viewModel.deepTest()
            awaitWork()
            assertEquals(listOf("127.0.0.4", "127.0.0.5"), viewModel.resolvers.value)
            assertEquals(setOf("127.0.0.4"), viewModel.stressProven.value)
            assertTrue(viewModel.resolverPings.value.getValue("127.0.0.4") > viewModel.resolverPings.value.getValue("127.0.0.5"))
        }
    }

    @Test
    fun removeDropsPingAndStar_resetLoadsDefaultsAndClearsHistory() = LoopbackResolver("127.0.0.2").use {
        viewModel.addResolver("127.0.0.2")
        viewModel.deepTest()
        awaitWork()
        viewModel.removeResolver("127.0.0.2")
        assertTrue(viewModel.resolverPings.value.isEmpty() && viewModel.stressProven.value.isEmpty())
        viewModel.loadCachedResolvers()
        assertEquals(listOf("127.0.0.2"), viewModel.resolvers.value)
        viewModel.resetResolvers()
        assertEquals(10, viewModel.resolvers.value.size)
        assertTrue("8.8.8.8" in viewModel.resolvers.value)
        viewModel.clearResolvers()
        viewModel.loadCachedResolvers()
        assertEquals(emptyList<String>(), viewModel.resolvers.value)
    }
}

private inline fun <T> List<AutoCloseable>.use(block: () -> T): T = try { block() } finally { forEach { it.close() } }
