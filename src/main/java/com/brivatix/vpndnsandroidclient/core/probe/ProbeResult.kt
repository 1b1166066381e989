package com.brivatix.vpndnsandroidclient.core.probe

/**
 * Probe result counters for one DC IP.
 */
data class ProbeResult(
    val dcIp: String,
    val dcPort: Int = 443,
    /** Did the SOCKS5 CONNECT succeed? */
    val socks5Connected: Boolean = false,
    /** Did we send a ClientHello? */
    val clientHelloSent: Boolean = false,
    /** Did we receive a ServerHello? */
    val serverHelloReceived: Boolean = false,
    /** Number of bytes received (for ServerHello data) */
    val serverHelloBytes: Int = 0,
    /** Total time taken for the probe */
    val elapsedMs: Long = 0,
    /** The stage at which the probe failed */
    val failureStage: String? = null,
    /** Error message if the probe failed */
    val errorMessage: String? = null
) {
    /** Overall health: did we receive a ServerHello? */
    val fullTunnelWorks: Boolean get() = serverHelloReceived

    /** Did we at least manage to send upload data? */
    val uploadWorks: Boolean get() = clientHelloSent

    /** Did we at least receive some response? */
    val downloadWorks: Boolean get() = serverHelloReceived

    /**
     * The status is PASS whenever a ServerHello arrived, even if failureStage is set. It is FAIL
     * only when no ServerHello arrived and a stage was recorded.
     */
    override fun toString(): String {
        val status = if (fullTunnelWorks) "PASS" else if (failureStage != null) "FAIL@$failureStage" else "UNKNOWN"
        return "Probe[$dcIp:$dcPort] $status ${elapsedMs}ms${if (serverHelloBytes > 0) " recv=${serverHelloBytes}B" else errorMessage?.let { " err=$it" } ?: ""}"
    }
}
