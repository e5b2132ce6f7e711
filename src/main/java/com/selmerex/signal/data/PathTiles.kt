package com.selmerex.signal.data

import android.content.Context
import com.selmerex.signal.domain.SitPathPlot
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.math.cos

/**
 * Map tiles under a report's path map, fetched from a slippy-map tile server ([urlTemplate] with
 * `{z}`, `{x}` and `{y}`). Nothing is fetched unless online lookup is on; a tile that fails to
 * load is left out, so the map falls back to the bare trace.
 */
class PathTiles(private val urlTemplate: String) {

    /** One 256-pixel map tile as PNG bytes, with the latitude/longitude edges it covers. */
    class Tile(
        val z: Int,
        val x: Int,
        val y: Int,
        val png: ByteArray,
        val north: Double,
        val south: Double,
        val west: Double,
        val east: Double,
    )

    /**
     * The tiles covering [frame] at the closest zoom that needs at most 3 × 3 tiles; an empty
     * list when [online] is false.
     */
    fun fetch(frame: SitPathPlot.Frame, online: Boolean): List<Tile> {
        if (!online) return emptyList()
        var z = MAX_ZOOM
        while (z > 1 && (tileX(frame.east, z) - tileX(frame.west, z) + 1) * (tileY(frame.south, z) - tileY(frame.north, z) + 1) > 9) z--
        val out = mutableListOf<Tile>()
        for (x in tileX(frame.west, z)..tileX(frame.east, z)) for (y in tileY(frame.north, z)..tileY(frame.south, z)) {
            val png = runCatching { download(z, x, y) }.getOrNull() ?: continue
            out += Tile(z, x, y, png, lat(y, z), lat(y + 1, z), lon(x, z), lon(x + 1, z))
        }
        return out
    }

    private fun download(z: Int, x: Int, y: Int): ByteArray? {
        val url = urlTemplate.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // Tile servers ask every client to name itself.
        conn.setRequestProperty("User-Agent", "SELMEREX Signal/1.0.18")
        return try {
            if (conn.responseCode == 200) conn.inputStream.use { it.readBytes() } else null
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** The public OpenStreetMap tile server. */
        const val DEFAULT_URL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
        const val MAP_SETTINGS = "map_settings"
        /** Setting that points the tiles at another server (the tests' stand-in on 127.0.0.1). */
        const val KEY_TILE_URL = "tile_url"
        private const val MAX_ZOOM = 17
        private const val TIMEOUT_MS = 8_000

        /** The `tile_url` setting when one is set, else [DEFAULT_URL]. */
        fun urlTemplate(context: Context): String =
            context.getSharedPreferences(MAP_SETTINGS, Context.MODE_PRIVATE).getString(KEY_TILE_URL, null) ?: DEFAULT_URL

        private fun tileX(lon: Double, z: Int): Int =
            floor((lon + 180.0) / 360.0 * (1 shl z)).toInt().coerceIn(0, (1 shl z) - 1)

        private fun tileY(lat: Double, z: Int): Int {
            val r = Math.toRadians(lat.coerceIn(-85.0, 85.0))
            return floor((1.0 - ln(tan(r) + 1 / cos(r)) / PI) / 2.0 * (1 shl z)).toInt().coerceIn(0, (1 shl z) - 1)
        }

        private fun lon(x: Int, z: Int): Double = x.toDouble() / (1 shl z) * 360.0 - 180.0

        private fun lat(y: Int, z: Int): Double = Math.toDegrees(atan(sinh(PI * (1 - 2.0 * y / (1 shl z)))))
    }
}
