/*
 * Stand-in for the OpenStreetMap tile server that PathTiles reads under the report maps: a small
 * HTTP server on 127.0.0.1 answering GET /{z}/{x}/{y}.png with a plain 256-pixel PNG tile, and
 * counting the requests. Point the `tile_url` setting (PathTiles.KEY_TILE_URL) at [urlTemplate].
 */
package com.selmerex.signal.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class StubTileServer {
    private var server: HttpServer? = null

    /** Paths requested so far, e.g. "/16/34567/23456.png". */
    val requests = CopyOnWriteArrayList<String>()

    private val tile: ByteArray by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(0xE8, 0xE4, 0xD8)
        g.fillRect(0, 0, 256, 256)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun start(): StubTileServer = apply {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            requests += ex.requestURI.path
            val ok = Regex("""/\d+/\d+/\d+\.png""").matches(ex.requestURI.path)
            if (ok) {
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, tile.size.toLong())
                ex.responseBody.use { it.write(tile) }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        s.start()
        server = s
    }

    /** The URL template of this server, for the `tile_url` setting. */
    val urlTemplate: String get() = "http://127.0.0.1:${server!!.address.port}/{z}/{x}/{y}.png"

    fun stop() {
        server?.stop(0)
        server = null
    }
}
