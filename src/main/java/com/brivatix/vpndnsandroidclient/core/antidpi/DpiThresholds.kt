package com.brivatix.vpndnsandroidclient.core.antidpi

/**
 * Anti-DPI threshold set with named presets + auto-calibration.
 *
 * Named presets (DEFAULT / STRICT) plus a `calibrate(...)` helper that
 * derives the per-axis thresholds from observed baseline numbers.
 *
 * Threshold meaning:
 *   - lossEscalatePercent / lossRisingPercent — probe loss ratios
 *   - forgedSpikeCount — forged DNS hits per window
 *   - synFailThreshold — connection success fraction
 *   - rttHighMs — avg RTT above this counts as high
 *   - stableReadingsToDeescalate / deescalateLossPercent /
 *     deescalateSynThreshold — auto-release thresholds
 */
data class DpiThresholds(
    val lossEscalatePercent: Double = 10.0,
    val lossRisingPercent: Double = 5.0,
    val forgedSpikeCount: Int = 20,
    val synFailThreshold: Double = 0.5,
    val rttHighMs: Double = 1500.0,
    val stableReadingsToDeescalate: Int = 4,
    val deescalateLossPercent: Double = 8.0,
    val deescalateSynThreshold: Double = 0.7,
) {
    fun describe(): String =
        "loss≥${"%.1f".format(lossEscalatePercent)}% rising≥${"%.1f".format(lossRisingPercent)}% forged≥$forgedSpikeCount/window rtt≥${"%.0f".format(rttHighMs)}ms"

    /**
     * A value of 2.0% loss calibrates to escalate 11.0, rising 5.0 and de-escalate 8.8; 4 forged
     * hits per minute gives 15; 200 ms RTT gives 600, which is raised to 800.
     */
    companion object {
        val DEFAULT = DpiThresholds()

        /** Tighter thresholds, used by [calibrate] when the TLS probe
         *  did not succeed. */
        val STRICT = DpiThresholds(
            lossEscalatePercent = 5.0,
            lossRisingPercent = 3.0,
            forgedSpikeCount = 10,
            synFailThreshold = 0.6,
            rttHighMs = 1000.0,
            stableReadingsToDeescalate = 6,
            deescalateLossPercent = 4.0,
            deescalateSynThreshold = 0.75,
        )

        /**
         * Derive thresholds from baseline numbers. Each threshold is
         * "baseline × multiplier + headroom", clamped to a fixed range.
         *
         *  @param baselineLossPercent current loss percentage
         *  @param baselineForgedPerMin current forged-DNS rate per minute
         *  @param baselineRttMs current avg RTT
         *  @param tlsProbeOk false returns the [STRICT] preset unchanged
         */
        fun calibrate(
            baselineLossPercent: Double,
            baselineForgedPerMin: Double,
            baselineRttMs: Double,
            tlsProbeOk: Boolean,
        ): DpiThresholds {
            // Step 1: derive raw thresholds from baseline + multiplier +
            // headroom, clamped between a floor and a ceiling.
            val baseEscalate  = (baselineLossPercent * 3.0 + 5.0).coerceAtLeast(8.0).coerceAtMost(25.0)
            val baseRising    = (baselineLossPercent * 1.5 + 2.0).coerceAtLeast(3.0).coerceAtMost(12.0)
            // toInt() truncates before clamping, so 1.9 hits per minute gives 8.7, which becomes
            // 8.
            val baseForged    = (baselineForgedPerMin * 3.0 + 3.0).toInt().coerceAtLeast(5).coerceAtMost(60)
            // RTT has no headroom term, so a low baseline always lands on the 800 ms floor.
            val baseRtt       = (baselineRttMs * 3.0).coerceAtLeast(800.0).coerceAtMost(4000.0)

            // Step 2: if the TLS probe failed, use the STRICT preset instead.
            return if (tlsProbeOk) {
                // Normal calibration; the remaining axes keep their defaults
                DpiThresholds(
                    lossEscalatePercent           = baseEscalate,
                    lossRisingPercent             = baseRising,
                    forgedSpikeCount              = baseForged,
                    rttHighMs                     = baseRtt,
                    deescalateLossPercent         = (baseEscalate * 0.8).coerceAtLeast(3.0),
                )
            } else {
                // The derived values are discarded here, so a failed probe ignores the baseline
                // entirely.
                STRICT
            }
        }
    }
}
