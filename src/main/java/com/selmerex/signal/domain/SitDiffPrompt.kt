package com.selmerex.signal.domain

/**
 * Two sits compared, as a prompt for an AI assistant. In [demo] (privacy) mode MACs and
 * coordinates are masked and the text starts with the privacy note.
 */
object SitDiffPrompt {

    fun build(a: SitDiff.Side, b: SitDiff.Side, demo: Boolean): String {
        val text = "You are comparing two radio surveys (sits) taken with SELMEREX Signal, a passive " +
            "Wi-Fi and Bluetooth LE scanner. Radios heard in both sits, especially far apart, may " +
            "travel with the operator. Say which ones matter and why, and what to check next.\n\n" +
            SitDiff.document(a, b).text()
        val macs = (a.radios + b.radios).map { it.mac }
        val masked = Geo.redactCoordsIn(MacUtil.redactMacsIn(text, macs, demo), demo)
        return if (demo) {
            "Privacy mode: MAC tails are **:**:**. GPS coordinates are masked. Logs on the phone are unchanged.\n\n" + masked
        } else {
            masked
        }
    }
}
