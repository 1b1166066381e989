/*
 * Tracks three independent step indices (upload MTU, download MTU, DNS record type) into fixed
 * tables ordered from largest or first choice at index 0 down to the last entry. Step-down calls
 * raise an index and mark the fallback active. Step-up calls lower an index and then let
 * checkDeactivate clear active once all three indices are back at zero. smartAdjust and
 * smartRecover change at most one axis per call, in fixed priority orders. Download and DNS-type
 * changes raise needsServerSync. The class never clears that flag except in reset, so the caller
 * must clear it after syncing.
 */
package com.brivatix.vpndnsandroidclient.core.antidpi

/**
 * MtuFallback - steps the upload/download MTU and the DNS record type
 * down on trouble and back up on recovery.
 */
class MtuFallback {

    companion object {
        val UPLOAD_STEPS = intArrayOf(400, 200, 131, 100, 70, 40)
        val DOWNLOAD_STEPS = intArrayOf(500, 400, 300, 200, 150, 100)
        /**
         * Must stay the same length and order as DNS_TYPE_NAMES, because currentDnsTypeName
         * indexes that array with the same dnsTypeStep.
         */
        val DNS_TYPE_STEPS: UShortArray = ushortArrayOf(16u, 5u, 1u) // TXT, CNAME, A
        val DNS_TYPE_NAMES = arrayOf("TXT", "CNAME", "A")

        // Default starting points: the first (largest) step on every axis.
        const val DEFAULT_UPLOAD_STEP = 0
        const val DEFAULT_DOWNLOAD_STEP = 0
        const val DEFAULT_DNS_TYPE_STEP = 0   // Step 0 = TXT (16)

        /**
         * Points at the same array object as UPLOAD_STEPS, so the single-MTU calls (stepDown,
         * stepUp, currentMtu, one-argument setFromDiscovery) all act on the upload axis.
         */
        val MTU_STEPS = UPLOAD_STEPS
    }

    /**
     * coerceIn keeps an out-of-range step from throwing; for example, step 9 reads index 5, giving
     * 40.
     */
    val currentUploadMtu: Int get() = UPLOAD_STEPS[uploadStep.coerceIn(0, UPLOAD_STEPS.size - 1)]
    val currentDownloadMtu: Int get() = DOWNLOAD_STEPS[downloadStep.coerceIn(0, DOWNLOAD_STEPS.size - 1)]
    val currentMtu: Int get() = currentUploadMtu
    val currentDnsType: UShort get() = DNS_TYPE_STEPS[dnsTypeStep.coerceIn(0, DNS_TYPE_STEPS.size - 1)]
    /**
     * Unlike the getters above, this one does not clamp: an out-of-range step yields "?".
     */
    val currentDnsTypeName: String get() = DNS_TYPE_NAMES.getOrElse(dnsTypeStep) { "?" }

    @Volatile
    var uploadStep: Int = DEFAULT_UPLOAD_STEP
        private set

    @Volatile
    var downloadStep: Int = DEFAULT_DOWNLOAD_STEP
        private set

    @Volatile
    var dnsTypeStep: Int = DEFAULT_DNS_TYPE_STEP
        private set

    /**
     * Set by any effective step down and by every smartAdjust call. It is cleared only by
     * checkDeactivate or reset; the discovery setters leave it untouched.
     */
    @Volatile
    var active: Boolean = false
        private set
    // Set once smartAdjust has reduced the download MTU.
    @Volatile
    var downloadEverReducedByAdjust: Boolean = false

    // Separate counters for diagnosis
    var totalUploadStepDowns: Int = 0
        private set
    var totalUploadStepUps: Int = 0
        private set
    var totalDownloadStepDowns: Int = 0
        private set
    var totalDownloadStepUps: Int = 0
        private set
    var totalDnsTypeStepDowns: Int = 0
        private set
    var totalDnsTypeStepUps: Int = 0
        private set

    /**
     * Raised only by download and DNS-type changes, never by upload changes or the discovery
     * setters.
     */
    @Volatile
    var needsServerSync: Boolean = false

    /**
     * Uses >= and <= so that a step outside the table still counts as at the edge.
     */
    val isUploadAtMinimum: Boolean get() = uploadStep >= UPLOAD_STEPS.size - 1
    val isUploadAtMaximum: Boolean get() = uploadStep <= 0
    val isDownloadAtMinimum: Boolean get() = downloadStep >= DOWNLOAD_STEPS.size - 1
    val isDownloadAtMaximum: Boolean get() = downloadStep <= 0
    val isDnsTypeAtMinimum: Boolean get() = dnsTypeStep >= DNS_TYPE_STEPS.size - 1
    val isDnsTypeAtMaximum: Boolean get() = dnsTypeStep <= 0

    val isAtMinimum: Boolean get() = isUploadAtMinimum && isDownloadAtMinimum && isDnsTypeAtMinimum
    val isAtMaximum: Boolean get() = isUploadAtMaximum && isDownloadAtMaximum && isDnsTypeAtMaximum

    /**
     * At the last index this is a no-op: it returns the same MTU and touches neither the counter
     * nor active. From step 2 (131) it returns 100.
     */
    fun stepDownUpload(): Int {
        if (uploadStep < UPLOAD_STEPS.size - 1) {
            uploadStep++
            totalUploadStepDowns++
            active = true
        }
        return currentUploadMtu
    }

    fun stepUpUpload(): Int {
        if (uploadStep > 0) {
            uploadStep--
            totalUploadStepUps++
        }
        // Runs even when nothing changed, so calling this at step 0 also clears active if the
        // other axes are at zero.
        checkDeactivate()
        return currentUploadMtu
    }

    fun stepDownDownload(): Int {
        if (downloadStep < DOWNLOAD_STEPS.size - 1) {
            downloadStep++
            totalDownloadStepDowns++
            active = true
            needsServerSync = true
        }
        return currentDownloadMtu
    }

    fun stepUpDownload(): Int {
        if (downloadStep > 0) {
            downloadStep--
            totalDownloadStepUps++
            needsServerSync = true
        }
        checkDeactivate()
        return currentDownloadMtu
    }

    fun stepDownDnsType(): UShort {
        if (dnsTypeStep < DNS_TYPE_STEPS.size - 1) {
            dnsTypeStep++
            totalDnsTypeStepDowns++
            active = true
            needsServerSync = true
        }
        return currentDnsType
    }

    fun stepUpDnsType(): UShort {
        if (dnsTypeStep > 0) {
            dnsTypeStep--
            totalDnsTypeStepUps++
            needsServerSync = true
        }
        checkDeactivate()
        return currentDnsType
    }

    /**
     * An exact match selects that index; for example, 5u gives step 1. Any unknown type falls back
     * to step 0 (TXT). Counters, active and needsServerSync are not changed.
     */
    fun setDnsTypeFromDiscovery(discoveredType: UShort) {
        for (i in DNS_TYPE_STEPS.indices) {
            if (DNS_TYPE_STEPS[i] == discoveredType) {
                dnsTypeStep = i
                return
            }
        }
        dnsTypeStep = 0
    }

    fun stepDown(): Int = stepDownUpload()
    fun stepUp(): Int = stepUpUpload()

    /**
     * From a fresh state, successive calls go TXT→CNAME→A, then upload 400→…→40, then download
     * downward. Once every axis is at its minimum, a call changes nothing but still sets active.
     */
    fun smartAdjust(): Pair<Int, Int> {
        active = true

        when {
            // 1. Restore the download MTU unless an earlier adjust reduced it
            downloadStep > 0 && !downloadEverReducedByAdjust -> {
                // If upload and DNS type are already at step 0, this step up clears active again,
                // even though the line above set it.
                stepUpDownload()
            }
            // 2. DNS downgrade (TXT -> CNAME -> A)
            !isDnsTypeAtMinimum -> {
                stepDownDnsType()
            }
            // 3. Smaller upload MTU
            uploadStep < UPLOAD_STEPS.size - 1 -> {
                stepDownUpload()
            }
            // 4. Last resort: smaller download MTU
            downloadStep < DOWNLOAD_STEPS.size - 1 -> {
                stepDownDownload()
                // After this, branch 1 never restores the download MTU until reset clears the
                // flag; smartRecover does not clear it.
                downloadEverReducedByAdjust = true
            }
        }
        return Pair(currentUploadMtu, currentDownloadMtu)
    }

    /**
     * Undo one adjustment step:
     *   1. step UP on upload MTU
     *   2. else step UP on DNS type (back towards TXT)
     *   3. else step UP on download MTU
     *   4. else no-op (already at the largest settings)
     * Returns the new (upload, download) MTU pair.
     */
    fun smartRecover(): Pair<Int, Int> {
        // Recovers upload first and download last, unwinding the axes in the order opposite to the
        // one in which smartAdjust lowers them.
        when {
            uploadStep > 0           -> stepUpUpload()
            dnsTypeStep > 0          -> stepUpDnsType()
            downloadStep > 0         -> stepUpDownload()
        }
        return Pair(currentUploadMtu, currentDownloadMtu)
    }

    /**
     * Picks the largest table entry not above the discovered value. For example, upload 250 gives
     * step 1 (200), and download 90, below every entry, gives step 5 (100). DNS type, active and
     * needsServerSync are left as they were.
     */
    fun setFromDiscovery(discoveredUploadMtu: Int, discoveredDownloadMtu: Int) {
        uploadStep = findClosestStep(UPLOAD_STEPS, discoveredUploadMtu)
        downloadStep = findClosestStep(DOWNLOAD_STEPS, discoveredDownloadMtu)
    }

    fun setFromDiscovery(discoveredMtu: Int) {
        uploadStep = findClosestStep(UPLOAD_STEPS, discoveredMtu)
    }

    // First (largest) step not above the value; the smallest step otherwise.
    private fun findClosestStep(steps: IntArray, value: Int): Int {
        // Relies on each table being sorted in descending order.
        for (i in steps.indices) {
            if (steps[i] <= value) return i
        }
        return steps.size - 1
    }

    /**
     * Also zeroes the diagnostic counters and clears downloadEverReducedByAdjust.
     */
    fun reset() {
        uploadStep = DEFAULT_UPLOAD_STEP
        downloadStep = DEFAULT_DOWNLOAD_STEP
        dnsTypeStep = DEFAULT_DNS_TYPE_STEP
        active = false
        needsServerSync = false
        downloadEverReducedByAdjust = false
        totalUploadStepDowns = 0
        totalUploadStepUps = 0
        totalDownloadStepDowns = 0
        totalDownloadStepUps = 0
        totalDnsTypeStepDowns = 0
        totalDnsTypeStepUps = 0
    }

    /**
     * A fresh instance prints "UP=400(step 0) DOWN=500(step 0) TYPE=TXT(step 0)".
     */
    fun getStatusString(): String = buildString {
        append("UP=${currentUploadMtu}(step $uploadStep)")
        append(" DOWN=${currentDownloadMtu}(step $downloadStep)")
        append(" TYPE=${currentDnsTypeName}(step $dnsTypeStep)")
        if (active) append(" [ACTIVE]")
        if (needsServerSync) append(" [SYNC]")
    }

    private fun checkDeactivate() {
        // Only ever clears active; setting it is left to the step-down paths and smartAdjust.
        if (uploadStep == 0 && downloadStep == 0 && dnsTypeStep == 0) {
            active = false
        }
    }
}
