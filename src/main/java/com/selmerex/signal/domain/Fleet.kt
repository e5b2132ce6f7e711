package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/**
 * A signature: a named family of radios. A radio matches when any of [rules] matches it; an
 * optional [decode] reads telemetry out of a matching radio's advertisement.
 */
@Serializable
data class Fleet(
    val id: String,
    val name: String,
    val kind: SignatureClass = SignatureClass.OTHER,
    val rules: List<MatchRule> = emptyList(),
    val decode: FleetDecode? = null,
) {
    /** True when any switched-on rule matches [s]; a signature without rules matches nothing. */
    fun matches(s: Sighting): Boolean = rules.any { it.enabled && it.matches(s) }
}

/**
 * One condition of a [Fleet]. [value] is read as [kind] says; a blank value, or an OUI without a
 * hex digit, matches nothing.
 * A rule switched off ([enabled] false) is kept but never matches.
 */
@Serializable
data class MatchRule(val kind: RuleKind, val value: String, val enabled: Boolean = true) {
    fun matches(s: Sighting): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        return when (kind) {
            // "00:25:DF", "00-25-df" and "0025DF" all name the same prefix of the MAC.
            RuleKind.OUI -> hexOnly(v).let { it.isNotEmpty() && hexOnly(s.mac).startsWith(it) }
            RuleKind.NAME -> s.name.contains(v, ignoreCase = true)
            // "0x004C" and "004c" both name Apple's company id (76).
            RuleKind.MANUFACTURER -> s.manufacturerId != null && companyId(v) == s.manufacturerId
            RuleKind.SERVICE_UUID -> s.serviceUuids.any { shortUuid(it) == shortUuid(v) }
        }
    }

    internal companion object {
        /** Upper-case hex digits only: separators dropped. */
        fun hexOnly(text: String): String = text.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }

        fun companyId(text: String): Int? = text.removePrefix("0x").removePrefix("0X").toIntOrNull(16)

        /**
         * A 128-bit UUID on the Bluetooth base ("0000fd44-0000-1000-8000-00805f9b34fb") reads as its
         * 16-bit short form "FD44"; others stay whole, upper-case.
         */
        fun shortUuid(text: String): String {
            val u = text.trim().uppercase()
            return if (u.length == 36 && u.startsWith("0000") && u.endsWith("-0000-1000-8000-00805F9B34FB")) u.substring(4, 8) else u
        }
    }
}

/** What a [MatchRule] compares. Serialized by constant name. */
@Serializable
enum class RuleKind { OUI, NAME, MANUFACTURER, SERVICE_UUID }
