/*
 * Turns a pipeline snapshot of RadarPresence entries into radar presentation state. Each presence
 * becomes one dot, with its colour chosen from its verdict, while the place label is normalised.
 */
package com.selmerex.signal.ui.screen

import com.selmerex.signal.pro.RadarPresence
import com.selmerex.signal.pro.RadarVerdict

/** Presentation state of the home radar. */
data class RadarHomeState(
    val dots: List<RadarHomeDot>,
    val showPlacePrompt: Boolean,
    val placeLabel: String?,
) {
    val showKnownNames: Boolean get() = dots.any { it.personName != null }

    companion object {

        /** Map the pipeline snapshot to radar state. */
        fun from(
            presence: List<RadarPresence>,
            placeLabel: String?,
        ): RadarHomeState {
            // A Known verdict's name wins over p.person. Every dot is built untappable, and the
            // prompt flag is always false.
            val dots = presence.map { p ->
                RadarHomeDot(
                    hash = p.hash,
                    label = p.label,
                    personName = (p.verdict as? RadarVerdict.Known)?.name
                        ?: p.person,
                    rssi = p.rssi,
                    color = dotColor(p.verdict),
                    tappable = false,
                )
            }
            // A label like "  Cafe " becomes "Cafe", while a blank label becomes null, so
            // placeChipLabel shows "Offline".
            return RadarHomeState(
                dots = dots,
                showPlacePrompt = false,
                placeLabel = placeLabel?.trim()?.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * This when has no else branch, so adding a new RadarVerdict case stops it compiling until
         * a colour is chosen.
         */
        fun dotColor(verdict: RadarVerdict): RadarDotColor =
            when (verdict) {
                is RadarVerdict.Known -> RadarDotColor.KNOWN
                is RadarVerdict.Hit -> RadarDotColor.HIT
                RadarVerdict.ExpectedHere -> RadarDotColor.HERE
                RadarVerdict.Unknown -> RadarDotColor.UNKNOWN
            }
    }
}
