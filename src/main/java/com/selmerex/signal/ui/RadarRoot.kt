/*
 * Picks the root screen by checking conditions in fixed priority order; the first unmet condition
 * decides.
 */
package com.selmerex.signal.ui

object RadarRoot {
    fun decide(
        acceptedDisclaimer: Boolean,
        hasPermissions: Boolean,
        isLoaded: Boolean,
        hasActivation: Boolean,
        hasDeviceReady: Boolean,
        hasRadioReady: Boolean,
    ): RadarRootScreen = when {
        !acceptedDisclaimer -> RadarRootScreen.DISCLAIMER
        !hasPermissions -> RadarRootScreen.PERMISSIONS
        !isLoaded -> RadarRootScreen.LOADING
        // For example, granted permissions and loaded data but no ready radio gives ACTIVATION.
        !hasActivation || !hasDeviceReady || !hasRadioReady -> RadarRootScreen.ACTIVATION
        else -> RadarRootScreen.RADAR
    }
}
