package com.selmerex.signal.data

import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.TakTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Instant

/** What the TAK feed is doing, for Settings → TAK / CoT feed. */
data class TakStatus(
    /** True while the feed is on and sending. */
    val active: Boolean = false,
    /** True while the feed is on but held by Privacy mode. */
    val paused: Boolean = false,
    /** host:port the markers go to. */
    val target: String = "",
    /** Markers currently shown on the receiver. */
    val markers: Int = 0,
    /** Datagrams sent since the app started. */
    val sent: Long = 0,
    /** The last send or lookup failure; null once a send succeeds. */
    val error: String? = null,
)

/**
 * Cursor-on-Target feed: while [AppSettings.takEnabled] is on and Privacy mode is off, sends one
 * UDP marker per heard radio to the chosen receiver. A pin sits at the phone's fix of the loudest
 * hear and is labeled (here); a louder hear moves it, keep-alives resend it every
 * [KEEP_ALIVE_MS], and a radio that is gone gets a delete event. A Remote ID radio's pin sits at
 * its advertised position instead, keyed by its UAS ID, and its pilot's position is a second pin.
 */
class TakFeed(
    private val devices: StateFlow<List<Sighting>>,
    private val config: StateFlow<PersistedConfig>,
) {

    private val _status = MutableStateFlow(TakStatus())
    val status: StateFlow<TakStatus> = _status.asStateFlow()

    /** Marker uid to the pin last sent for it and when. */
    private val pins = HashMap<String, Pair<GpsSample, Long>>()
    private var socket: DatagramSocket? = null
    private var sent = 0L

    /** Runs the feed in [scope]: on every change of the radios or the config, and once a second. */
    fun start(scope: CoroutineScope): Job = scope.launch(Dispatchers.IO) {
        val ticks = flow { while (true) { emit(Unit); delay(1_000) } }
        combine(devices, config, ticks) { d, c, _ -> d to c }
            .collect { (d, c) -> step(d, c, System.currentTimeMillis()) }
    }

    private fun step(devices: List<Sighting>, config: PersistedConfig, now: Long) {
        val s = config.settings
        if (!s.takEnabled || s.demoMode) {
            // Privacy mode sends nothing, not even deletes; markers are sent afresh when it ends.
            pins.clear()
            socket?.close(); socket = null
            _status.value = TakStatus(paused = s.takEnabled, sent = sent)
            return
        }
        val (host, port) = target(s)
        val label = "$host:$port"
        try {
            // An empty name would resolve to this phone; a custom target needs a host.
            require(host.isNotEmpty()) { "no host set" }
            val address = InetAddress.getByName(host)
            val sock = socket ?: DatagramSocket().also { socket = it }
            fun send(xml: String) {
                val bytes = xml.toByteArray()
                sock.send(DatagramPacket(bytes, bytes.size, address, port)); sent++
            }
            val names = config.fleets.associate { it.id to it.name }
            // Remote ID: the aircraft at its advertised lat/lon under its UAS ID (one marker however the MAC
            // rotates; the newest hear wins), the pilot a second pin; neither needs the phone's fix.
            val heard = devices.filter { !it.gone }.sortedBy { it.lastSeen }.flatMap { d ->
                val rid = UID_PREFIX + "rid-" + (d.uasId ?: d.key)
                listOfNotNull(
                    d.uasLatLon?.let { (lat, lon) -> rid to Triple(d, GpsSample(now, lat, lon), "Remote ID") }
                        ?: d.gpsTrail.maxByOrNull { it.rssi }?.let { UID_PREFIX + d.key to Triple(d, it, "here") },
                    d.pilotLatLon?.let { (lat, lon) -> "$rid-pilot" to Triple(d, GpsSample(now, lat, lon), "pilot") },
                )
            }.toMap()
            for ((uid, pin) in heard) {
                val (d, fix, tag) = pin
                val last = pins[uid]
                if (last == null || last.first.lat != fix.lat || last.first.lon != fix.lon || now - last.second >= KEEP_ALIVE_MS) {
                    send(marker(uid, d, fix, tag, names, now))
                    pins[uid] = fix to now
                }
            }
            val kept = heard.keys
            for (uid in pins.keys - kept) {
                send(drop(uid, now))
                pins.remove(uid)
            }
            _status.value = TakStatus(active = true, target = label, markers = pins.size, sent = sent)
        } catch (e: Exception) {
            socket?.close(); socket = null
            _status.value = TakStatus(active = true, target = label, markers = pins.size, sent = sent,
                error = e.message ?: e.javaClass.simpleName)
        }
    }

    private fun target(s: AppSettings): Pair<String, Int> = when (s.takTarget) {
        TakTarget.PHONE -> "127.0.0.1" to 10011
        TakTarget.MULTICAST -> "239.2.3.1" to 6969
        TakTarget.CUSTOM -> s.takHost.trim() to s.takPort
    }

    private fun marker(uid: String, d: Sighting, fix: GpsSample, tag: String, fleetNames: Map<String, String>, now: Long): String {
        val name = d.uasId ?: d.name.ifBlank { d.mac }
        val signatures = d.fleetIds.mapNotNull { fleetNames[it] }.joinToString(", ")
        val remarks = listOf(name, d.mac, "RSSI ${d.rssi} dBm", signatures).filter { it.isNotBlank() }.joinToString(", ")
        return event(uid, "a-u-G", "m-g", now, fix.lat, fix.lon,
            "<contact callsign=\"${esc("$name ($tag)")}\"/><remarks>${esc(remarks)}</remarks>")
    }

    /** A delete event: the receiver removes [uid] now instead of letting it go stale. */
    private fun drop(uid: String, now: Long): String =
        event("$uid-drop-$now", "t-x-d-d", "h-g-i-g-o", now, 0.0, 0.0,
            "<link uid=\"${esc(uid)}\" relation=\"none\" type=\"none\"/><__forcedelete/>")

    private fun event(uid: String, type: String, how: String, now: Long, lat: Double, lon: Double, detail: String): String {
        val time = Instant.ofEpochMilli(now).toString()
        val stale = Instant.ofEpochMilli(now + STALE_MS).toString()
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
            "<event version=\"2.0\" uid=\"${esc(uid)}\" type=\"$type\" how=\"$how\" time=\"$time\" start=\"$time\" stale=\"$stale\">" +
            "<point lat=\"$lat\" lon=\"$lon\" hae=\"9999999.0\" ce=\"9999999.0\" le=\"9999999.0\"/>" +
            "<detail>$detail</detail></event>"
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private companion object {
        const val UID_PREFIX = "selmerex-"
        const val KEEP_ALIVE_MS = 10_000L
        const val STALE_MS = 120_000L
    }
}
