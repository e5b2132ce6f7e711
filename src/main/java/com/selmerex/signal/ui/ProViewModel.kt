package com.selmerex.signal.ui

private const val FORBIDDEN_MESSAGE =
    "SELMEREX Apex refused sync for this device. The activation is still stored and Protection keeps running; sync resumes when the permission or configuration is corrected."

const val PRO_CONSENT_VERSION: Int = 2

/**
 * At most three startup attempts; retries wait 1.5 s each.
 */
private const val STARTUP_ATTEMPTS = 3
private const val STARTUP_RETRY_DELAY_MS = 1_500L
