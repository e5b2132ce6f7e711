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
    /** True when any of [rules] matches [s]. */
    fun matches(s: Sighting): Boolean = rules.any { it.matches(s) }
}

/** One condition of a [Fleet]. [value] is read as [kind] says. */
@Serializable
data class MatchRule(val kind: RuleKind, val value: String) {
    /**
     * OUI: the radio's first three octets ("00:25:DF", any case); NAME: part of the radio's name,
     * any case; MANUFACTURER: the company id, hex with or without "0x" ("0x004C");
     * SERVICE_UUID: one of the advertised service UUIDs ("FD44", any case).
     */
    fun matches(s: Sighting): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        return when (kind) {
            RuleKind.OUI -> s.oui.equals(v, ignoreCase = true)
            RuleKind.NAME -> s.name.contains(v, ignoreCase = true)
            RuleKind.MANUFACTURER ->
                s.manufacturerId != null && v.removePrefix("0x").removePrefix("0X").toIntOrNull(16) == s.manufacturerId
            RuleKind.SERVICE_UUID -> s.serviceUuids.any { it.equals(v, ignoreCase = true) }
        }
    }
}

/** What a [MatchRule] compares. Serialized by constant name. */
@Serializable
enum class RuleKind { OUI, NAME, MANUFACTURER, SERVICE_UUID }
