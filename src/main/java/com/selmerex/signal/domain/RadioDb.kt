package com.selmerex.signal.domain

import android.content.res.AssetManager

/**
 * Names for radio numbers, from small tables that ship as assets, one "number,name" a line:
 * `oui.csv` (MAC prefix "AA:BB:CC" to vendor), `company.csv` (Bluetooth company id "0x004C" to
 * company) and `appearance.csv` (Bluetooth appearance category to name). Empty until [load].
 */
object RadioDb {
    @Volatile private var ouis: Map<String, String> = emptyMap()
    @Volatile private var companies: Map<Int, String> = emptyMap()
    @Volatile private var appearances: Map<Int, String> = emptyMap()

    /** Reads the tables; a missing table stays empty. */
    fun load(assets: AssetManager) {
        ouis = read(assets, "oui.csv").mapKeys { it.key.uppercase() }
        companies = read(assets, "company.csv").mapNotNull { (k, v) -> k.removePrefix("0x").toIntOrNull(16)?.to(v) }.toMap()
        appearances = read(assets, "appearance.csv").mapNotNull { (k, v) -> k.toIntOrNull()?.to(v) }.toMap()
    }

    /** The vendor of the MAC prefix "AA:BB:CC" (any case), or null when it is not in the table. */
    fun vendorForOui24(oui: String): String? = ouis[oui.uppercase()]

    /** The Bluetooth company of [companyId], or null. */
    fun company(companyId: Int): String? = companies[companyId]

    /** The category of a Bluetooth appearance [code] (its upper ten bits), or null. */
    fun appearance(code: Int): String? = appearances[code shr 6]

    private fun read(assets: AssetManager, name: String): Map<String, String> =
        runCatching {
            assets.open(name).bufferedReader().useLines { lines ->
                lines.mapNotNull { line ->
                    val i = line.indexOf(',')
                    if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
                }.toMap()
            }
        }.getOrDefault(emptyMap())
}
