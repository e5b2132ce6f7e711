package com.selmerex.signal.domain

/** What kind of device a signature names. Serialized by constant name. */
enum class SignatureClass {
    PHONE,
    WEARABLE,
    AUDIO,
    GLASSES,
    HEALTH,
    FINDER,
    CAMERA,
    SURVEILLANCE,
    BODYWORN,
    LAW_ENFORCEMENT,
    DRONE,
    VEHICLE,
    OTHER;

    /** The class as the screens name it. */
    fun label(): String = when (this) {
        PHONE -> "Phones"
        WEARABLE -> "Wearables"
        AUDIO -> "Audio"
        GLASSES -> "Smart glasses"
        HEALTH -> "Health"
        FINDER -> "Finder tags"
        CAMERA -> "Cameras"
        SURVEILLANCE -> "Surveillance"
        BODYWORN -> "Body-worn"
        LAW_ENFORCEMENT -> "Law enforcement"
        DRONE -> "Drones"
        VEHICLE -> "Vehicles"
        OTHER -> "Other"
    }

    companion object {
        /** The classes offered as filter choices. */
        val visible: List<SignatureClass> = entries
    }
}
