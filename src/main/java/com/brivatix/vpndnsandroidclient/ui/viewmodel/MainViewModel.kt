package com.brivatix.vpndnsandroidclient.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivatix.vpndnsandroidclient.BuildConfig
import com.brivatix.vpndnsandroidclient.core.antidpi.DpiThresholds
import com.brivatix.vpndnsandroidclient.core.antidpi.MtuFallback
import com.brivatix.vpndnsandroidclient.core.probe.TelegramConnectivityProbe
import com.brivatix.vpndnsandroidclient.core.protocol.DnsPacketParser
import com.brivatix.vpndnsandroidclient.core.transport.UdpTransport
import com.brivatix.vpndnsandroidclient.helpers.LogService
import com.brivatix.vpndnsandroidclient.models.configuration.DomainProfile
import com.brivatix.vpndnsandroidclient.models.display.ResolverInfoItem
import com.brivatix.vpndnsandroidclient.models.enums.ConnectionStatus
import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod
import com.brivatix.vpndnsandroidclient.services.ChannelReaderService
import com.brivatix.vpndnsandroidclient.services.DomainRegistry
import com.brivatix.vpndnsandroidclient.services.PingService
import com.brivatix.vpndnsandroidclient.services.ResolverHistoryService
import com.brivatix.vpndnsandroidclient.services.Socks5ProxyService
import com.brivatix.vpndnsandroidclient.stubs.DnsTunnelStandIn
import java.net.InetAddress
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val version: String = BuildConfig.VERSION_NAME
    val log = LogService()
    private val basePath = application.filesDir.absolutePath
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val history = ResolverHistoryService(log, basePath)
    private val parser = DnsPacketParser()
    private val transport = UdpTransport()
    private val random = SecureRandom()
    val mtu = MtuFallback()
    val ispRanges: Map<String, List<String>> = asset("isp_ranges.txt")
        .associate { it.substringBefore('|') to it.substringAfter('|').split(' ') }

    // ── Connection ──
    private val _status = MutableStateFlow(ConnectionStatus.Disconnected)
    val status: StateFlow<ConnectionStatus> = _status
    private val _mtuStage = MutableStateFlow(1)
    val mtuStage: StateFlow<Int> = _mtuStage
    private val _huntWaiting = MutableStateFlow(false)
    val huntWaiting: StateFlow<Boolean> = _huntWaiting
    private val huntSignal = Channel<Boolean>(Channel.CONFLATED)
    private val _liveResolvers = MutableStateFlow<List<ResolverInfoItem>>(emptyList())
    val liveResolvers: StateFlow<List<ResolverInfoItem>> = _liveResolvers
    private var proxy: Socks5ProxyService? = null
    private var tunnel: DnsTunnelStandIn? = null
    private var pingService: PingService? = null
    private var connectionJob: Job? = null

    // ── Resolvers ──
    private val _resolvers = MutableStateFlow(prefs.getString(KEY_RESOLVERS, "")!!.lines().filter { it.isNotEmpty() })
    val resolvers: StateFlow<List<String>> = _resolvers
    internal val _resolverPings = MutableStateFlow<Map<String, Long>>(emptyMap())
    val resolverPings: StateFlow<Map<String, Long>> = _resolverPings
    private val _stressProven = MutableStateFlow<Set<String>>(emptySet())
    val stressProven: StateFlow<Set<String>> = _stressProven
    /** "scan" or "test" while one runs, else null. */
    private val _resolverWork = MutableStateFlow<String?>(null)
    val resolverWork: StateFlow<String?> = _resolverWork
    private var workJob: Job? = null

    // ── Channel ──
    private val _channelTabs = MutableStateFlow<List<ChannelReaderService.ChannelInfo>>(emptyList())
    val channelTabs: StateFlow<List<ChannelReaderService.ChannelInfo>> = _channelTabs
    private val _channelMessages = MutableStateFlow<List<ChannelReaderService.ChannelMessage>>(emptyList())
    val channelMessages: StateFlow<List<ChannelReaderService.ChannelMessage>> = _channelMessages
    private val _channelLoading = MutableStateFlow(false)
    val channelLoading: StateFlow<Boolean> = _channelLoading
    private val _channelHasMore = MutableStateFlow(false)
    val channelHasMore: StateFlow<Boolean> = _channelHasMore
    private val _channelName = MutableStateFlow("")
    val channelName: StateFlow<String> = _channelName
    private val _channelError = MutableStateFlow<String?>(null)
    val channelError: StateFlow<String?> = _channelError
    private var channelTab: Long? = null

    // ── Settings ──
    private val _profiles = MutableStateFlow<List<DomainProfile>>(emptyList())
    val profiles: StateFlow<List<DomainProfile>> = _profiles
    private val _channelServer = MutableStateFlow(
        prefs.getString(KEY_CHANNEL_HOST, DEFAULT_CHANNEL_HOST)!! to prefs.getInt(KEY_CHANNEL_PORT, DEFAULT_CHANNEL_PORT)
    )
    val channelServer: StateFlow<Pair<String, Int>> = _channelServer

    init {
        DomainRegistry.loadUserProfiles(basePath)
        DomainRegistry.loadActiveProfile(basePath)
        _profiles.value = DomainRegistry.getVisibleProfiles()
    }

    private fun asset(name: String): List<String> =
        getApplication<Application>().assets.open(name).bufferedReader().readLines().filter { it.isNotBlank() }

    private fun activeProfile(): DomainProfile? = DomainRegistry.getAllProfiles().firstOrNull { it.isActive }

    // ───────────────────────── Connection ─────────────────────────

    fun connect() {
        if (_status.value != ConnectionStatus.Disconnected) return
        val profile = activeProfile()
        if (profile == null || _resolvers.value.isEmpty()) {
            log.warning(if (profile == null) "Connect: no server config, add one in Settings" else "Connect: no resolvers, add some in Resolvers")
            return
        }
        _status.value = ConnectionStatus.Connecting
        log.info("Connecting to ${DomainRegistry.maskForLog(profile.domain)} through ${_resolvers.value.size} resolver(s)")
        val tunnel = DnsTunnelStandIn(log, { pingService?.updateActivity() }, { pingService?.setActiveConnections(it) })
        val proxy = Socks5ProxyService(log, PROXY_HOST, PROXY_PORT, false, "", "", 10.0)
        proxy.onConnectionRequest = tunnel::openStream
        try {
            proxy.start()
        } catch (e: Exception) {
            log.error("Connect failed: ${e.message}")
            _status.value = ConnectionStatus.Disconnected
            return
        }
        val ping = PingService(tunnel::sendPing, log)
        this.tunnel = tunnel
        this.proxy = proxy
        pingService = ping
        _liveResolvers.value = _resolvers.value.map { liveItem(it, _resolverPings.value[it]) }
        huntSignal.tryReceive()
        connectionJob = viewModelScope.launch(Dispatchers.IO) {
            launch { ping.runAsync() }
            connectMtuHuntMonitor()
        }
        _status.value = ConnectionStatus.Connected
        log.info("Connected, SOCKS5 proxy on $PROXY_HOST:$PROXY_PORT")
    }

    fun disconnect() {
        if (_status.value == ConnectionStatus.Disconnected) return
        connectionJob?.cancel()
        proxy?.stop()
        tunnel?.close()
        proxy = null
        tunnel = null
        pingService = null
        _huntWaiting.value = false
        _liveResolvers.value = emptyList()
        _status.value = ConnectionStatus.Disconnected
        log.info("Disconnected")
    }

    override fun onCleared() = disconnect()

    private fun liveItem(ip: String, rtt: Long?) =
        ResolverInfoItem(ip, rtt, synchronized(history) { history.getAll()[ip]?.avgLossPercent } ?: 0.0)

    private fun changeMtu(reason: String, change: MtuFallback.() -> Unit) {
        mtu.change()
        _mtuStage.value = 1 + mtu.uploadStep + mtu.downloadStep + mtu.dnsTypeStep
        log.info("MTU $reason: ${mtu.getStatusString()}")
    }

    fun mtuDown() = changeMtu("down") { smartAdjust() }
    fun mtuUp() = changeMtu("up") { smartRecover() }
    fun mtuReset() = changeMtu("reset") { reset() }

    /** While the hunt waits on a stage: move on to the next stage now. */
    fun huntNext() {
        huntSignal.trySend(true)
    }

    /** While the hunt waits on a stage: stop hunting and keep the settings. */
    fun huntCancel() {
        huntSignal.trySend(false)
    }

    /**
     * Steps down one stage at a time until Telegram answers through the proxy, then watches the
     * resolvers in use and steps down or back up as their readings pass the DPI thresholds.
     */
    internal suspend fun monitorMtuHunt() {
        val probe = TelegramConnectivityProbe(PROXY_HOST, PROXY_PORT, log = log)
        var probeOk: Boolean
        while (true) {
            val started = System.currentTimeMillis()
            probeOk = withTimeoutOrNull(HUNT_STAGE_MS) { probe.probeMultipleDCs() }?.any { it.fullTunnelWorks } == true
            if (probeOk || _mtuStage.value >= HUNT_STAGES) break
            _huntWaiting.value = true
            val next = withTimeoutOrNull(HUNT_STAGE_MS - (System.currentTimeMillis() - started)) { huntSignal.receive() }
            _huntWaiting.value = false
            if (next == false) break
            changeMtu("hunt stage ${_mtuStage.value + 1}") { smartAdjust() }
        }
        log.info("MTU hunt ${if (probeOk) "found Telegram" else "ended without a probe passing"}: ${mtu.getStatusString()}")

        var thresholds: DpiThresholds? = null
        var stableReadings = 0
        while (true) {
            delay(READING_INTERVAL_MS)
            val ips = _resolvers.value
            val rtts = ips.map { measureDnsRtt(it) }
            saveHistory()
            _resolverPings.update { it + ips.zip(rtts) }
            _liveResolvers.value = ips.zip(rtts) { ip, rtt -> liveItem(ip, rtt) }
            val answered = rtts.filter { it >= 0 }
            val loss = if (ips.isEmpty()) 0.0 else 100.0 * (ips.size - answered.size) / ips.size
            val rtt = if (answered.isEmpty()) 0.0 else answered.average()
            val t = thresholds ?: DpiThresholds.calibrate(loss, 0.0, rtt, probeOk).also {
                thresholds = it
                log.info("DPI thresholds: ${it.describe()}")
            }
            if (loss >= t.lossEscalatePercent || rtt >= t.rttHighMs) {
                stableReadings = 0
                changeMtu("down (loss ${"%.0f".format(loss)}%, rtt ${"%.0f".format(rtt)}ms)") { smartAdjust() }
            } else if (loss > t.deescalateLossPercent) {
                stableReadings = 0
            } else if (++stableReadings >= t.stableReadingsToDeescalate && !mtu.isAtMaximum) {
                stableReadings = 0
                changeMtu("up after stable readings") { smartRecover() }
            }
        }
    }

    // ───────────────────────── Resolvers ─────────────────────────

    /**
     * A query for the active server's domain with the DNS type the tunnel uses; ms, or -1. History
     * keeps every result of a listed resolver, and only answers from an unlisted (scanned) one.
     */
    internal suspend fun measureDnsRtt(ip: String): Long {
        val rtt = queryRtt(ip, activeProfile()?.domain ?: return -1, mtu.currentDnsType)
        if (rtt >= 0 || ip in _resolvers.value) synchronized(history) {
            history.recordPerformance(ip, if (rtt < 0) 100.0 else 0.0, (if (rtt < 0) DNS_TIMEOUT_MS.toLong() else rtt).toDouble())
        }
        return rtt
    }

    private suspend fun queryRtt(ip: String, name: String, type: UShort): Long {
        val query = parser.createQuestionPacketWithId(name, type).second
        val started = System.nanoTime()
        val reply = transport.sendAndReceivePerQuery(query, InetAddress.getByName(ip), DNS_PORT, DNS_TIMEOUT_MS)
        return if (reply == null) -1 else (System.nanoTime() - started) / 1_000_000
    }

    private fun saveHistory() = synchronized(history) { history.save() }

    private fun setResolvers(list: List<String>) {
        _resolvers.value = list
        prefs.edit().putString(KEY_RESOLVERS, list.joinToString("\n")).apply()
    }

    fun addResolver(ip: String): Boolean {
        val value = ip.trim()
        if (!isValidIpv4(value) || value in _resolvers.value) {
            log.warning("Resolver '$value' refused: not a valid IPv4 address, or already listed")
            return false
        }
        setResolvers(_resolvers.value + value)
        return true
    }

    fun importResolvers(text: String): Int {
        val added = parseResolverList(text).filter { it !in _resolvers.value }
        setResolvers(_resolvers.value + added)
        log.info("Imported ${added.size} resolver(s)")
        return added.size
    }

    fun removeResolver(ip: String) {
        setResolvers(_resolvers.value - ip)
        _resolverPings.update { it - ip }
        _stressProven.update { it - ip }
    }

    fun clearResolvers() {
        setResolvers(emptyList())
        _resolverPings.value = emptyMap()
        _stressProven.value = emptySet()
    }

    fun resetResolvers() {
        clearResolvers()
        setResolvers(asset("default_resolvers.txt"))
        synchronized(history) { history.clearAll() }
        log.info("Resolvers reset to the ${_resolvers.value.size} defaults, history cleared")
    }

    fun loadCachedResolvers() {
        val best = synchronized(history) { history.getBestResolvers(CACHED_RESOLVERS) }.map { it.resolverIp }
        setResolvers(_resolvers.value + best.filter { it !in _resolvers.value })
    }

    fun clearCacheAndRetest() {
        synchronized(history) { history.clearAll() }
        deepTest()
    }

    private suspend fun measureAll(
        ips: Sequence<String>,
        job: suspend MainViewModel.(Semaphore, String, MutableMap<String, Long>) -> Unit
    ): Map<String, Long> {
        val semaphore = Semaphore(PARALLEL_QUERIES)
        val results = mutableMapOf<String, Long>()
        for (chunk in ips.chunked(256)) coroutineScope { chunk.forEach { launch { job(semaphore, it, results) } } }
        saveHistory()
        return results
    }

    fun pingResolver(ip: String) {
        viewModelScope.launch(Dispatchers.IO) { measureAll(sequenceOf(ip), MainViewModel::pingResolverJob) }
    }

    fun pingAll() {
        viewModelScope.launch(Dispatchers.IO) { measureAll(_resolvers.value.asSequence(), MainViewModel::pingResolverJob) }
    }

    private fun runResolverWork(kind: String, block: suspend () -> Unit) {
        if (_resolverWork.value != null) return
        _resolverWork.value = kind
        workJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } finally {
                _resolverWork.value = null
            }
        }
    }

    fun cancelResolverWork() {
        workJob?.cancel()
    }

    /** Scans the picked ISPs' ranges and a typed CIDR range; false when a range is invalid. */
    fun scan(isps: Collection<String>, cidr: String): Boolean {
        val ranges = isps.flatMap { ispRanges[it].orEmpty() } + listOfNotNull(cidr.trim().ifEmpty { null })
        val addresses = ranges.map { range -> parseCidr(range) ?: run { log.warning("Scan: invalid range '$range'"); return false } }
        scanAddresses(addresses.asSequence().flatten())
        return true
    }

    fun scanDefaultResolvers() = scanAddresses(asset("default_resolvers.txt").asSequence())

    private fun scanAddresses(ips: Sequence<String>) = runResolverWork("scan") {
        val found = measureAll(ips, MainViewModel::scanResolverJob).filterValues { it >= 0 }.keys
        val added = found.filter { it !in _resolvers.value }
        setResolvers(_resolvers.value + added)
        log.info("Scan found ${found.size} resolver(s), ${added.size} new")
    }

    /**
     * Phases 1 to 3 must pass for a resolver to stay; phase 4 marks it ★. The list is then
     * ordered ★ first, then by ping.
     */
    fun deepTest() = runResolverWork("test") {
        val domain = activeProfile()?.domain ?: return@runResolverWork
        val semaphore = Semaphore(PARALLEL_QUERIES)
        val outcome = coroutineScope {
            _resolvers.value.map { ip -> async { semaphore.withPermit { ip to deepTestOne(ip, domain) } } }.awaitAll()
        }
        saveHistory()
        val passed = outcome.filter { it.second != null }.map { it.first }
        val proven = outcome.filter { it.second == true }.map { it.first }.toSet()
        _stressProven.value = proven
        val pings = _resolverPings.value
        setResolvers(
            passed.associateWith { pings[it] ?: Long.MAX_VALUE }.entries
                .sortedWith(PingValueComparator()).map { it.key }
                .sortedWith(BestIpsComparator(proven))
        )
        log.info("Deep test: ${passed.size}/${outcome.size} passed phases 1-3, ${proven.size} ★")
    }

    /** Null when phase 1, 2 or 3 fails; otherwise whether phase 4 found it stable. */
    private suspend fun deepTestOne(ip: String, domain: String): Boolean? {
        // 1: answers a plain query
        if (queryRtt(ip, domain, DNS_TYPE_A) < 0) return null
        // 2: answers for the server's domain with the tunnel's DNS type
        val rtt = measureDnsRtt(ip)
        _resolverPings.update { it + (ip to rtt) }
        if (rtt < 0) return null
        // 3: answers a name as long as DNS allows
        if (queryRtt(ip, longName(domain), mtu.currentDnsType) < 0) return null
        // 4: stability under a bounded burst
        val lost = coroutineScope {
            (1..BURST_QUERIES).map { async { queryRtt(ip, "${randomLabel(16)}.$domain", mtu.currentDnsType) } }.awaitAll()
        }.count { it < 0 }
        return 100.0 * lost / BURST_QUERIES < DpiThresholds.DEFAULT.lossEscalatePercent
    }

    private fun randomLabel(length: Int) = String(CharArray(length) { LABEL_CHARS[random.nextInt(LABEL_CHARS.length)] })

    private fun longName(domain: String): String {
        var name = domain
        while (name.length < MAX_NAME_LENGTH - 1) name = randomLabel(minOf(63, MAX_NAME_LENGTH - 1 - name.length)) + "." + name
        return name
    }

    // ───────────────────────── Channel ─────────────────────────

    private fun channelReader() = ChannelReaderService(_channelServer.value.first, _channelServer.value.second, PROXY_HOST, PROXY_PORT)

    fun loadChannelTabs() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = channelReader().fetchChannels()
            if (result.status == "error") _channelError.value = result.error ?: "Connection failed"
            _channelTabs.value = result.channels
        }
    }

    fun refreshChannelMessages(tabId: Long?) {
        channelTab = tabId
        loadChannelPage(0)
    }

    fun loadMoreChannelMessages() = loadChannelPage(_channelMessages.value.size)

    private fun loadChannelPage(offset: Int) {
        _channelLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val result = channelReader().fetchMessages(offset = offset, channelId = channelTab)
            _channelError.value = result.error
            if (result.error == null) {
                _channelMessages.value =
                    if (offset == 0) result.messages else (_channelMessages.value + result.messages).distinctBy { it.id }
                _channelName.value = result.channel
                _channelHasMore.value = result.hasMore
            }
            _channelLoading.value = false
        }
    }

    // ───────────────────────── Settings ─────────────────────────

    private fun saveProfiles() {
        DomainRegistry.saveUserProfiles(basePath)
        DomainRegistry.saveActiveProfile(basePath)
        _profiles.value = DomainRegistry.getVisibleProfiles()
    }

    fun selectProfile(profile: DomainProfile) {
        DomainRegistry.setActiveProfile(DomainRegistry.resolveVisibleDomain(profile))
        saveProfiles()
    }

    /** Null when added, else why not. */
    fun addProfile(name: String, domain: String, key: String, method: EncryptionMethod): String? {
        if (domain.isBlank()) return "Enter the server's domain"
        if (!DomainRegistry.addUserProfile(DomainProfile(name.trim(), domain.trim(), key, method))) {
            return "A config for ${domain.trim()} already exists"
        }
        saveProfiles()
        return null
    }

    fun importLockedConfig(text: String): Int = DomainRegistry.importLockedConfig(text).also { if (it > 0) saveProfiles() }

    fun removeProfile(profile: DomainProfile) {
        DomainRegistry.removeUserProfile(DomainRegistry.resolveVisibleDomain(profile))
        saveProfiles()
    }

    fun setChannelServer(host: String, port: Int) {
        prefs.edit().putString(KEY_CHANNEL_HOST, host).putInt(KEY_CHANNEL_PORT, port).apply()
        _channelServer.value = host to port
    }

    companion object {
        const val PROXY_HOST = "127.0.0.1"
        const val PROXY_PORT = 1080
        const val DEFAULT_CHANNEL_HOST = "203.0.113.10"
        const val DEFAULT_CHANNEL_PORT = 8080
        private const val KEY_RESOLVERS = "resolvers"
        private const val KEY_CHANNEL_HOST = "channel_host"
        private const val KEY_CHANNEL_PORT = "channel_port"
        private const val DNS_PORT = 53
        private const val DNS_TIMEOUT_MS = 400
        private val DNS_TYPE_A: UShort = 1u
        private const val MAX_NAME_LENGTH = 253
        private const val LABEL_CHARS = "abcdefghijklmnopqrstuvwxyz234567"
        private const val PARALLEL_QUERIES = 50
        private const val BURST_QUERIES = 20
        private const val CACHED_RESOLVERS = 30
        private const val HUNT_STAGES = 6
        private const val HUNT_STAGE_MS = 30_000L
        private const val READING_INTERVAL_MS = 10_000L
        private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

        fun isValidIpv4(text: String) = IPV4.matches(text) && text.split('.').all { it.toInt() <= 255 }

        /** Addresses split at newlines, commas and spaces; invalid and repeated ones left out. */
        fun parseResolverList(text: String): List<String> =
            text.split(Regex("[\\s,]+")).filter { isValidIpv4(it) }.distinct()

        /** The host addresses of a range such as 203.0.113.0/24, or null when it is not one. */
        fun parseCidr(text: String): Sequence<String>? {
            val ip = text.substringBefore('/').trim()
            val bits = text.substringAfter('/', "").trim().toIntOrNull()
            if (!isValidIpv4(ip) || bits == null || bits !in 0..32) return null
            val mask = (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            val base = ip.split('.').fold(0L) { acc, part -> (acc shl 8) or part.toLong() } and mask
            val size = 1L shl (32 - bits)
            val hosts = if (bits <= 30) 1 until size - 1 else 0 until size
            return hosts.asSequence().map { n -> (base + n).let { "${it shr 24}.${(it shr 16) and 255}.${(it shr 8) and 255}.${it and 255}" } }
        }
    }
}
