package com.selmerex.signal.pro

import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureClass
import java.security.MessageDigest
import java.util.Locale

/**
 * Builds a device's [StableFingerprint] from a [Sighting] and scores its [IdentityStrength].
 *
 * The fingerprint is a truncated SHA-256 over the most stable signals available:
 *  - advertised Manufacturer data   (`mfg:<companyId>:<hex>`)
 *  - sorted Service UUIDs           (`uuid:<sorted,csv>`)
 *  - the radio MAC, **only when it is not randomized** (`mac:<addr>`)
 *
 * When none of these is present, the normalized advertised name (`name:<normalized>`) is hashed instead.
 * A linked fleet's [SignatureClass] counts towards the strength but is never hashed:
 *
 *  - [IdentityStrength.S4] a stable MAC + Manufacturer or UUID, or Manufacturer + UUID + name
 *  - [IdentityStrength.S3] a stable MAC, Manufacturer + UUID, or Manufacturer + name
 *  - [IdentityStrength.S2] two or more components otherwise
 *  - [IdentityStrength.S1] a single component
 *
 * With no component at all there is no fingerprint.
 */
object Fingerprint {

    /**
     * The stable identity for [sighting], or `null` when no signature can be formed (a Wi-Fi peer, or
     * nothing identifying beyond a rotating address).
     *
     * @param fleets the fleets; the first linked one with a class other than [SignatureClass.OTHER]
     * supplies the device class.
     */
    fun of(sighting: Sighting, fleets: List<Fleet> = emptyList()): StableFingerprint? {
        // Wi-Fi peers never get a fingerprint.
        if (sighting.kind == RadioKind.WIFI) return null

        // Build the identifying-signal list.
        val parts = buildList {
            // Manufacturer data counts only with a company id and at least 8 hex characters, so
            // very short payloads are left out.
            if (sighting.manufacturerId != null && sighting.manufacturerDataHex.length >= MIN_MFG_HEX_LENGTH) {
                add("mfg:${sighting.manufacturerId}:${sighting.manufacturerDataHex}")
            }
            if (sighting.serviceUuids.isNotEmpty()) {
                // Sorting means the order UUIDs are advertised in never changes the fingerprint.
                add("uuid:${sighting.serviceUuids.sorted().joinToString(",")}")
            }
            // A randomized MAC rotates, so it would give the same device a new fingerprint after
            // every rotation.
            if (!sighting.randomized) {
                add("mac:${sighting.mac}")
            }
        }

        val name = normalizeName(sighting.name)
        val namePart = name?.let { "name:$it" }

        val signatureClass = fleetClass(sighting, fleets)
        val classPart = signatureClass?.let { "class:${it.name}" }
        // Strength is null only when there is no component at all, including the fleet class.
        val strength = strengthOf(parts, namePart, classPart) ?: return null

        // The name is hashed only as a fallback, so renaming a device with other signals keeps its
        // fingerprint.
        val identifying = parts.ifEmpty { listOfNotNull(namePart) }
        // A fleet class alone scores S1 but is never hashed, so it still yields no fingerprint.
        if (identifying.isEmpty()) return null

        return StableFingerprint(
            hash(identifying),
            strength,
            name ?: labelFor(sighting.vendor, signatureClass),
            signatureClass,
        )
    }

    /**
     * Normalize an advertised [raw] name for use in a fingerprint, or `null` when it is too generic /
     * structured to identify a device (a bare `iPhone`, a MAC-shaped label, …).
     *
     * Lowercased + trimmed; rejected when it is shorter than 3 characters, looks like a MAC address, or
     * contains a token from the generic set (`iphone`, `galaxy`, `pixel`, …).
     */
    fun normalizeName(raw: String): String? {
        // Locale.US keeps lowercasing the same on every device locale, e.g. a Turkish one.
        val name = raw.trim().lowercase(Locale.US)
        if (name.length < MIN_NAME_LENGTH) return null
        if (MAC_SHAPED.matches(name)) return null            // shaped like a MAC address
        // Catches forms the regex misses, such as `deadbeef0001` or dotted groups.
        if (isCompactMac(name)) return null                  // 12 hex digits once separators are dropped
        // "Bob's Galaxy S21" splits into bob, s, galaxy, s21 and is rejected, while "pixelbook"
        // stays one token and is kept.
        val tokens = name.split(Regex("[^a-z0-9]+"))
        if (tokens.any { it in genericNames }) return null   // a generic model token is not identifying
        return name
    }

    /**
     * `true` when the letters and digits of [name] form exactly 12 lowercase hex digits,
     * e.g. `deadbeef0001` or `de.ad.be.ef.00.01`.
     */
    private fun isCompactMac(name: String): Boolean {
        val hex = name.filter { it.isLetterOrDigit() }
        if (hex.length != 12) return false
        return hex.all { it in '0'..'9' || it in 'a'..'f' }
    }

    /**
     * Score the strength from the identifying [parts], the name component and the class component, or
     * `null` when there is no component at all.
     */
    private fun strengthOf(parts: List<String>, namePart: String?, classPart: String?): IdentityStrength? {
        val hasMac = parts.any { it.startsWith("mac:") }
        val hasAdv = parts.any { it.startsWith("mfg:") }
        val hasUuid = parts.any { it.startsWith("uuid:") }
        val hasName = namePart != null
        val hasClass = classPart != null

        // The class counts as a component here even though it is never hashed.
        val components = parts.size + (if (hasName) 1 else 0) + (if (hasClass) 1 else 0)
        if (components == 0) return null

        return when {
            // `&&` binds tighter than `||`, so each side is a separate alternative.
            hasMac && (hasAdv || hasUuid) || hasAdv && hasUuid && hasName -> IdentityStrength.S4
            hasMac || hasAdv && hasUuid || hasAdv && hasName -> IdentityStrength.S3
            components >= 2 -> IdentityStrength.S2
            else -> IdentityStrength.S1                            // a single component
        }
    }

    /**
     * The class of the first fleet linked to [sighting] whose class is not the fallback
     * [SignatureClass.OTHER], or `null` when there is none.
     */
    private fun fleetClass(sighting: Sighting, fleets: List<Fleet>): SignatureClass? {
        // List order decides when several linked fleets qualify.
        return fleets.firstOrNull { it.id in sighting.fleetIds && it.kind != SignatureClass.OTHER }?.kind
    }

    /** A display label for the device when the name was not usable. */
    private fun labelFor(vendor: String?, signatureClass: SignatureClass?): String {
        val v = vendor?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            v != null && signatureClass != null -> "$v \u00b7 ${signatureClass.label()}"
            v != null -> v
            signatureClass != null -> signatureClass.label()
            else -> "BLE device"
        }
    }

    /** SHA-256 over the sorted identifying parts, hex, truncated to a stable identifier length. */
    private fun hash(parts: List<String>): String {
        // Sorting makes the hash independent of part order, and the newline keeps parts from
        // running together.
        val digest = MessageDigest.getInstance("SHA-256").digest(parts.sorted().joinToString("\n").toByteArray())
        // Masking with 0xff keeps negative bytes to two hex digits; 32 characters are the first 16
        // of the 32 digest bytes.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(HASH_LENGTH)
    }

    // Generic advertised tokens; a name containing any of them is not treated as an identity.
    private val genericNames = setOf(
        "iphone", "ipad", "android", "phone", "galaxy", "pixel", "airpods", "buds",
        "watch", "unknown", "ble", "le", "device", "tracker", "airtag", "smarttag", "tile",
    )

    // MAC-shaped: hex pairs separated by `:` or `-`, six groups.
    private val MAC_SHAPED = Regex("^([0-9a-f]{2}[:-]){5}[0-9a-f]{2}$")

    private const val MIN_NAME_LENGTH = 3
    private const val MIN_MFG_HEX_LENGTH = 8
    private const val HASH_LENGTH = 32
}
