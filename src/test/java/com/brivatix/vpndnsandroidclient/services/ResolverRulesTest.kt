package com.brivatix.vpndnsandroidclient.services

import com.brivatix.vpndnsandroidclient.helpers.LogService
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResolverRulesTest {
    @Test
    fun importSplitsAtNewlinesCommasAndSpaces_leavingOutInvalidAndRepeated() {
        assertEquals(
            listOf("8.8.8.8", "1.1.1.1", "10.202.10.10"),
            MainViewModel.parseResolverList("8.8.8.8, 1.1.1.1\n256.1.1.1 8.8.8.8\tabc,,10.202.10.10\n1.2.3")
        )
    }

    @Test
    fun cidrGivesHostAddresses_orNullWhenInvalid() {
        assertEquals(listOf("10.0.0.5", "10.0.0.6"), MainViewModel.parseCidr("10.0.0.5/30")!!.toList())
        assertEquals(listOf("10.0.0.4", "10.0.0.5"), MainViewModel.parseCidr("10.0.0.5/31")!!.toList())
        assertEquals(listOf("192.0.2.7"), MainViewModel.parseCidr("192.0.2.7/32")!!.toList())
        val block = MainViewModel.parseCidr(" 198.51.100.0/24 ")!!.toList()
        assertEquals(Triple(254, "198.51.100.1", "198.51.100.254"), Triple(block.size, block.first(), block.last()))
        for (bad in listOf("10.0.0.0", "10.0.0.0/33", "300.0.0.0/8", "a.b.c.d/8", "10.0.0.0/x")) assertNull(bad, MainViewModel.parseCidr(bad))
    }

    @Test
    fun historyAveragesPrunesAndOrdersBestFirst() {
        val dir = Files.createTempDirectory("history").toString()
        val history = ResolverHistoryService(LogService(), dir)
        history.recordPerformance("10.0.0.1", 0.0, 100.0)
        history.recordPerformance("10.0.0.1", 100.0, 200.0)
        val averaged = history.getAll().getValue("10.0.0.1")
        assertEquals(listOf(30.0, 130.0), listOf(averaged.avgLossPercent, averaged.avgRttMs))
        history.recordPerformance("10.0.0.2", 0.0, 50.0)
        history.recordPerformance("10.0.0.3", 0.0, 20.0)
        history.recordPerformance("10.0.0.4", 0.0, 10.0)
        history.getAll().getValue("10.0.0.4").lastUsedUtc -= 31L * 24 * 3600
        history.save()

        val reloaded = ResolverHistoryService(LogService(), dir)
        assertEquals(setOf("10.0.0.1", "10.0.0.2", "10.0.0.3"), reloaded.getAll().keys)
        assertEquals(listOf("10.0.0.3", "10.0.0.2"), reloaded.getBestResolvers(2).map { it.resolverIp })
        assertEquals(3, reloaded.getBestResolvers(10).size)
    }
}
