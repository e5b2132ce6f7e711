/*
 * Rebuilds a HuntUi from the array packed by HuntPack, casting each slot by its position, so both
 * objects must keep the same slot order.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Hunt
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.Sighting

internal object HuntUiFactory {
    fun build(
        inputs: Array<Any?>,
        sightings: List<Sighting>,
        now: Long,
    ): HuntUi {
        val key = inputs[0] as String?
        val expires = inputs[1] as Long
        val alerts = inputs[2] as Int
        @Suppress("UNCHECKED_CAST")
        val history = inputs[3] as List<RssiSample>
        if (key == null) return HuntUi()
        val s = sightings.find { it.key == key }
        val label = s?.listTitle() ?: "Hunt"
        // The last cue flag is true only when no sighting matches the key and expires is positive;
        // a null key has already returned the empty HuntUi.
        val cue =
            Hunt.cue(
                history,
                now,
                s?.lastSeen,
                s == null && expires > 0L,
            )
        return HuntUi(true, s, label, cue, alerts, history, s?.lastSeen ?: 0L)
    }
}
