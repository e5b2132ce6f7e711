/*
 * Stand-in for the stock signature catalog server that CatalogRemote fetches from: a small HTTP
 * server on 127.0.0.1 serving [catalog] (a JSON array of signatures) at /v1/signatures.json, and
 * recording the User-Agent of each request. Point CatalogRemote.url at [url].
 */
package com.selmerex.signal.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubCatalogServer(@Volatile var catalog: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** User-Agent of every request, in order. */
    val userAgents = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/signatures.json"

    init {
        server.createContext("/v1/signatures.json") { ex ->
            userAgents += ex.requestHeaders.getFirst("User-Agent").orEmpty()
            val body = catalog.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
