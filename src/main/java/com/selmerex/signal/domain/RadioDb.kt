package com.selmerex.signal.domain

/**
 * Radio reference tables. Vendor names come from a plain OUI table on the class path
 * (`oui.tsv`: one `AA:BB:CC<TAB>Vendor` line per prefix); without the table every lookup is null.
 */
object RadioDb {
    private val vendors: Map<String, String> by lazy {
        RadioDb::class.java.getResourceAsStream("/oui.tsv")?.bufferedReader()?.useLines { lines ->
            lines.mapNotNull { line ->
                val tab = line.indexOf('\t')
                if (tab <= 0) null else line.substring(0, tab).trim().uppercase() to line.substring(tab + 1).trim()
            }.toMap()
        } ?: emptyMap()
    }

    /** The vendor of a 24-bit OUI written "AA:BB:CC", or null when it is not in the table. */
    fun vendorForOui24(oui: String): String? = vendors[oui.uppercase()]
}
