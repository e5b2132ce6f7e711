package com.selmerex.signal.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * The stock signature catalog on the network: a JSON array of [com.selmerex.signal.domain.Fleet]s,
 * laid over the user's signatures by [overlayCatalog].
 */
object CatalogRemote {
    /** Where the catalog is fetched from; a setting, so a run can point it at another server. */
    @Volatile
    var url: String = "https://catalog.selmerex.example/v1/signatures.json"

    /** Downloads the catalog text, blocking; a status other than 2xx throws [IOException]. */
    fun fetch(userAgent: String): String {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("Catalog HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
