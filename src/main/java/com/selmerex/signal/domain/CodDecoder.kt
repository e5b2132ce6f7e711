/*
 * Splits a packed Class of Device int into names: bits 8–12 pick the major class, bits 2–7 index a
 * per-major minor list, and each listed bit from 13 up adds a service name. For example, 0x5A020C
 * gives major 2 Phone, minor 3 Smartphone, and the services Networking, Capturing, Object transfer
 * and Telephony.
 */
package com.selmerex.signal.domain

/** Reads the classic Bluetooth Class of Device bitfield (Assigned Numbers, "Baseband"). */
object CodDecoder {

    /** A decoded Class of Device: major and minor class names and the service classes it sets. */
    data class Cod(val major: String, val minor: String, val services: List<String>)

    /**
     * Major codes absent here, such as 10, print as "Reserved (10)".
     */
    private val MAJOR = mapOf(
        0 to "Miscellaneous", 1 to "Computer", 2 to "Phone", 3 to "Network access point",
        4 to "Audio / video", 5 to "Peripheral", 6 to "Imaging", 7 to "Wearable", 8 to "Toy",
        9 to "Health", 31 to "Uncategorized",
    )

    private val COMPUTER = listOf("Uncategorized", "Desktop", "Server", "Laptop", "Handheld PDA", "Palm-size PDA", "Wearable computer", "Tablet")
    private val PHONE = listOf("Uncategorized", "Cellular", "Cordless", "Smartphone", "Modem or gateway", "ISDN access")
    /**
     * These lists are indexed by minor code; a blank entry or a code past the end leaves the minor
     * name empty.
     */
    private val AUDIO_VIDEO = listOf(
        "Uncategorized", "Headset", "Hands-free", "", "Microphone", "Loudspeaker", "Headphones",
        "Portable audio", "Car audio", "Set-top box", "HiFi audio", "VCR", "Video camera", "Camcorder",
        "Video monitor", "Video display and loudspeaker", "Video conferencing", "", "Gaming / toy",
    )
    private val WEARABLE = listOf("", "Wristwatch", "Pager", "Jacket", "Helmet", "Glasses")
    private val TOY = listOf("", "Robot", "Vehicle", "Doll / action figure", "Controller", "Game")
    private val HEALTH = listOf(
        "Undefined", "Blood pressure monitor", "Thermometer", "Weighing scale", "Glucose meter",
        "Pulse oximeter", "Heart / pulse rate monitor", "Health data display", "Step counter",
    )

    /** Service class bits 13–23. */
    private val SERVICES = listOf(
        13 to "Limited discoverable", 16 to "Positioning", 17 to "Networking", 18 to "Rendering",
        19 to "Capturing", 20 to "Object transfer", 21 to "Audio", 22 to "Telephony", 23 to "Information",
    )

    /** Null when [cod] is null or 0 (no class given). */
    fun decodeOrNull(cod: Int?): Cod? {
        // 0 is treated like null, so a record with no class bits shows nothing rather than
        // Miscellaneous.
        if (cod == null || cod == 0) return null
        val majorCode = (cod shr 8) and 0x1F
        val minorCode = (cod shr 2) and 0x3F
        val major = MAJOR[majorCode] ?: "Reserved (%d)".format(majorCode)
        // Majors without a list here, such as Peripheral (5), always get an empty minor.
        val minor = when (majorCode) {
            1 -> COMPUTER.getOrNull(minorCode)
            2 -> PHONE.getOrNull(minorCode)
            4 -> AUDIO_VIDEO.getOrNull(minorCode)
            7 -> WEARABLE.getOrNull(minorCode)
            8 -> TOY.getOrNull(minorCode)
            9 -> HEALTH.getOrNull(minorCode)
            else -> null
        }.orEmpty()
        // Kotlin's infix and binds tighter than !=, so each bit is masked first and then tested.
        val services = SERVICES.filter { (bit, _) -> cod and (1 shl bit) != 0 }.map { it.second }
        return Cod(major, minor, services)
    }
}
