package com.selmerex.signal.domain

/** The family hint of the detail screen; [candidate] is the family's rule when [verdict] is FAMILY. */
data class SignatureFamilyHint(
    val verdict: FamilyVerdict,
    val candidate: SignatureCandidate? = null,
)
