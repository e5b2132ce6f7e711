/*
 * Stand-in for the receiving TAK app (ATAK, WinTAK, iTAK): listens for Cursor-on-Target UDP
 * datagrams on 127.0.0.1 and records each event as it arrives. Point the TAK feed at it with a
 * custom target of 127.0.0.1 and [port].
 */
package com.selmerex.signal.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StubTakReceiver : AutoCloseable {

    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())

    val port: Int get() = socket.localPort

    /** Every event received, as XML text, oldest first. */
    val events = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true, name = "stub-tak") {
            val buf = ByteArray(65_536)
            try {
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    socket.receive(p)
                    events += String(p.data, 0, p.length, Charsets.UTF_8)
                }
            } catch (_: SocketException) {
                // closed
            }
        }
    }

    /** Events for the marker [uid] (its updates and keep-alives), not its deletes. */
    fun markers(uid: String) = events.filter { "uid=\"$uid\"" in it }

    override fun close() = socket.close()
}
