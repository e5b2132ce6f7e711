/*
 * Renders the Bluetooth advertisement facts as a heading followed by label/value Meta rows inside
 * a Compose column. Each optional field of RadioFacts is checked with a null test, and an absent
 * field produces no row, so the section can end up showing only its heading. DeviceExplain,
 * RadioDb and CodDecoder supply the readable glosses, and the flags and appearance values also get
 * monospace hex rows beside those glosses.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.CodDecoder
import com.selmerex.signal.domain.DeviceExplain
import com.selmerex.signal.domain.RadioDb
import com.selmerex.signal.domain.RadioFacts

/** Bluetooth-only advertisement timing, discoverability, appearance, and classic COD. */
internal class BluetoothAdvertisementSection(private val facts: RadioFacts) {

    @Composable
    fun ColumnScope.Content() {
        Section("Bluetooth advertisement")
        facts.primaryPhy?.let { p ->
            val phys = listOfNotNull(p, facts.secondaryPhy).distinct()
            Meta(
                "Radio PHY",
                phys.joinToString(" / ") { DeviceExplain.phyExplain(it) },
            )
        }
        facts.connectable?.let {
            Meta(
                "Connectable",
                if (it) "Yes — a phone could open a BLE connection"
                else "No — broadcast-only (you can hear it, not join it from this scan)",
            )
        }
        facts.advertisingIntervalMs?.let {
            Meta(
                "How often it advertises",
                "%.0f ms between bursts (smaller = chattier on the air)".format(it),
            )
        }
        facts.periodicIntervalMs?.let { Meta("Periodic advertising", "%.0f ms".format(it)) }
        facts.advFlags?.let { flags ->
            Meta("Discoverability", DeviceExplain.flagsExplain(flags.toInt()))
            // The flags value is widened to Int and padded to two hex digits, so 6 is shown as
            // 0x06.
            Meta("Flags (raw)", "0x%02X".format(flags.toInt()), mono = true)
        }
        facts.appearance?.let { a ->
            val v = a.toInt()
            // A null lookup result means the code is unknown, and the row then falls back to the
            // "Unlisted" text with the code in hex.
            val gloss = RadioDb.appearance(v)
            Meta(
                "What it says it is (Appearance)",
                if (gloss != null) "$gloss\nThe device publishes this GAP Appearance code to describe itself."
                else "Unlisted Appearance 0x%04X".format(v),
            )
            // The code is padded to four hex digits, so 961 is shown as 0x03C1.
            Meta("Appearance code", "0x%04X".format(v), mono = true)
        }
        // The class row is skipped whenever decodeOrNull yields null.
        CodDecoder.decodeOrNull(facts.deviceClass)?.let { cod ->
            val body = buildString {
                append(cod.major)
                // A blank minor class is left out, so the row shows only the major class.
                if (cod.minor.isNotBlank()) append(" / ${cod.minor}")
                append("\nThis is the Class of Device bitfield used by classic Bluetooth.")
                // The services line is added only when at least one service bit was decoded.
                if (cod.services.isNotEmpty()) append("\nAlso offers: ${cod.services.joinToString(", ")}")
            }
            Meta("Classic Bluetooth class", body)
        }
    }
}
