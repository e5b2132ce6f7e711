package com.selmerex.signal.domain

/** What [SignatureCandidates.assessFamily] says of one radio. */
enum class FamilyVerdict {
    /** A signature already names it. */
    KNOWN,

    /** Other radios, live or in the log, share one of its traits: a signature could name them all. */
    FAMILY,

    /** No other radio shares its traits. */
    SINGLE,
}
