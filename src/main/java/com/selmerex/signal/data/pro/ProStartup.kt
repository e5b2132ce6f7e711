package com.selmerex.signal.data.pro

/** Startup snapshot: the stored consent, if any, and the known fingerprints. */
data class ProStartup(
    val consent: ProConsent?,
    val fingerprints: List<ProFingerprint>,
)
