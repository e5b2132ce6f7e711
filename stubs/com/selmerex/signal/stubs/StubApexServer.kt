/*
 * Stand-in for the SELMEREX Apex server: a small HTTP server on 127.0.0.1 serving the eight
 * endpoints HttpApexClient calls, read and written with the client's own wire classes. It refuses
 * every activation code (400, as for a code it doesn't know): the activation is a licence check,
 * and tests begin behind it with a token they plant themselves. It serves the bearer tokens in
 * [tokens] with the statuses the client maps (401 unknown or revoked token, 403 forbidden client,
 * 429 rate limited); it keeps heartbeats, serves control flags, an alert feed with versions and
 * known people, and stores uploaded incidents, snapshots and groups.
 */
package com.selmerex.signal.stubs

import com.selmerex.signal.data.apex.ApexAlert
import com.selmerex.signal.data.apex.ApexAlertFeed
import com.selmerex.signal.data.apex.ApexBaseUrl
import com.selmerex.signal.data.apex.ApexConfig
import com.selmerex.signal.data.apex.ApexControl
import com.selmerex.signal.data.apex.ApexHeartbeat
import com.selmerex.signal.data.apex.ApexIncidentPayload
import com.selmerex.signal.data.apex.ApexSnapshotRequest
import com.selmerex.signal.data.apex.RadarGroupsPayload
import com.selmerex.signal.data.apex.RadarKnownPayload
import com.selmerex.signal.data.apex.RadarSnapshotPayload
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubApexServer(private val port: Int = URI(ApexBaseUrl.DebugDefault).port) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = true }
    private var server: HttpServer? = null

    /** Bearer token → client id. A token removed here gets 401. */
    val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()
    /** Client ids refused with 403. */
    val forbidden: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    /** While true, every request gets 429. */
    @Volatile var rateLimited = false
    @Volatile var config = ApexConfig(heartbeatSeconds = 60)

    val heartbeats = CopyOnWriteArrayList<Pair<String, ApexHeartbeat>>()
    val incidents = CopyOnWriteArrayList<ApexIncidentPayload>()
    val snapshots = CopyOnWriteArrayList<RadarSnapshotPayload>()
    @Volatile var groups: RadarGroupsPayload? = null
    @Volatile var known = RadarKnownPayload()

    private val alerts = CopyOnWriteArrayList<ApexAlert>()
    private var version = 0L
    private val control = java.util.concurrent.ConcurrentHashMap<String, ApexControl>()

    fun start(): StubApexServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/v1/") { ex -> ex.use { handle(it) } }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }

    /** The address clients use, with the port actually bound. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Revokes every token of [clientId]. */
    fun revoke(clientId: String) { tokens.values.removeIf { it == clientId } }

    /** Puts an alert of [level] on the feed under the next version. */
    @Synchronized fun postAlert(level: String): ApexAlert =
        ApexAlert(UUID.randomUUID().toString(), ++version, level, System.currentTimeMillis()).also { alerts += it }

    /** Asks [clientId] for a snapshot (and a known-people refresh) on its next control poll. */
    fun requestSnapshot(clientId: String, refreshKnown: Boolean = false): String =
        UUID.randomUUID().toString().also {
            control[clientId] = ApexControl(ApexSnapshotRequest(it, System.currentTimeMillis()), refreshKnown)
        }

    private fun handle(ex: HttpExchange) {
        if (rateLimited) return reply(ex, 429)
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/activate" && ex.requestMethod == "POST") return reply(ex, 400)
        val clientId = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return reply(ex, 401)
        if (clientId in forbidden) return reply(ex, 403)
        when ("${ex.requestMethod} $path") {
            "POST /heartbeat" -> {
                heartbeats += clientId to json.decodeFromString(ApexHeartbeat.serializer(), body)
                reply(ex, 200, buildJsonObject { put("config", json.encodeToJsonElement(ApexConfig.serializer(), config)) }.toString())
            }
            "GET /control" ->
                reply(ex, 200, json.encodeToString(ApexControl.serializer(), control.remove(clientId) ?: ApexControl()))
            "GET /alerts" -> {
                val after = ex.requestURI.query?.substringAfter("after=")?.toLongOrNull() ?: 0L
                val feed = synchronized(this) { ApexAlertFeed(version, alerts.filter { it.version > after }) }
                reply(ex, 200, json.encodeToString(ApexAlertFeed.serializer(), feed))
            }
            "POST /incidents" -> {
                val incident = runCatching { json.decodeFromString(ApexIncidentPayload.serializer(), body) }
                    .getOrElse { return reply(ex, 422) }
                incidents.removeIf { it.localId == incident.localId }
                incidents += incident
                reply(ex, 200, buildJsonObject { put("id", "srv-${incident.localId}") }.toString())
            }
            "PUT /radar/snapshot" -> { snapshots += json.decodeFromString(RadarSnapshotPayload.serializer(), body); reply(ex, 204) }
            "PUT /radar/groups" -> { groups = json.decodeFromString(RadarGroupsPayload.serializer(), body); reply(ex, 204) }
            "GET /radar/known" -> reply(ex, 200, json.encodeToString(RadarKnownPayload.serializer(), known))
            else -> reply(ex, 404)
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: String = "") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        if (bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}
