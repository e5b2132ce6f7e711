package com.selmerex.signal.alert

/** The text shown for one guard alert level: a short [label] and a [message] telling what to do. */
data class GuardAlertCopy(val label: String, val message: String) {
    companion object {
        /** The copy for [level] (matched case-insensitively), or null for an unknown or blank level. */
        fun of(level: String): GuardAlertCopy? = when (level.trim().lowercase()) {
            "danger" -> GuardAlertCopy(
                "Danger",
                "SELMEREX Apex reports danger near you. Move to a safe place now and contact your team.",
            )
            "caution" -> GuardAlertCopy(
                "Caution",
                "SELMEREX Apex asks for caution. Stay alert, keep to busy places and check in with your team.",
            )
            "clear" -> GuardAlertCopy(
                "All clear",
                "SELMEREX Apex reports the situation is clear again.",
            )
            else -> null
        }
    }
}
