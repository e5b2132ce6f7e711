/*
 * Decides from a route string which top-bar chrome applies, and formats the permission status
 * line.
 */
package com.selmerex.signal.ui

object RadarChrome {
    /**
     * False for radar, detail and hunt; true for every other route.
     */
    fun showsBackToRadar(route: String): Boolean =
        route != "radar" && route != "detail" && route != "hunt"

    /**
     * Same three exclusions, plus any route starting with "pro-".
     */
    fun usesFieldToolChrome(route: String): Boolean =
        route != "radar" && route != "detail" && route != "hunt" && !route.startsWith("pro-")

    /** Lists missing permissions by their short name (text after the last '.'). */
    fun permissionsMessage(missing: List<String>): String =
        if (missing.isEmpty()) {
            "All required radio, nearby-device and notification permissions are granted."
        } else {
            "Missing: ${missing.joinToString { it.substringAfterLast('.') }}"
        }
}
