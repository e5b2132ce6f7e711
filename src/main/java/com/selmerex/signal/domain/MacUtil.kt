package com.selmerex.signal.domain

/** MAC address masking for privacy (demo) mode. */
object MacUtil {
    /** The MAC as privacy mode shows it: the vendor half kept, the device half masked. */
    fun mask(mac: String): String =
        if (mac.length < 8) "**:**:**:**:**:**" else mac.take(8) + ":**:**:**"

    /** In [demo] mode, replaces [mac] (any case) in [text] with [mask]. */
    fun redactMacIn(text: String, mac: String, demo: Boolean): String =
        if (!demo || mac.isBlank()) text else text.replace(mac, mask(mac), ignoreCase = true)

    /** True when the MAC's locally administered bit is set: a randomized, not a vendor, address. */
    fun isRandomized(mac: String): Boolean =
        mac.take(2).toIntOrNull(16)?.let { it and 0x02 != 0 } ?: false

    fun redactMacsIn(text: String, macs: List<String>, demo: Boolean): String =
        macs.fold(text) { acc, mac -> redactMacIn(acc, mac, demo) }
}
