package com.selmerex.signal.domain

/**
 * A family of radios no signature names yet, found in the log: [count] radios share [rule].
 * [label] is the suggested signature name; [names] and [macs] are a few of the radios.
 */
data class SignatureCandidate(
    val rule: MatchRule,
    val label: String,
    val count: Int,
    val names: List<String>,
    val macs: List<String>,
)
