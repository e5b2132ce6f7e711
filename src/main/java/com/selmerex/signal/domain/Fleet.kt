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
)

/** One condition of a [Fleet]. [value] is read as [kind] says. */
@Serializable
data class MatchRule(val kind: RuleKind, val value: String)

/** What a [MatchRule] compares. Serialized by constant name. */
@Serializable
enum class RuleKind { OUI, NAME, MANUFACTURER, SERVICE_UUID }
