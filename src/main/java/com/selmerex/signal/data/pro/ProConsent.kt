package com.selmerex.signal.data.pro

/** Consent to the policy [version], accepted [at]. */
data class ProConsent(val version: Int, val at: Long)
