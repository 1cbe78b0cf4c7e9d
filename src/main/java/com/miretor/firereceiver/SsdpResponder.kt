/*
 * Advertises this device on the local network as a UPnP MediaRenderer over the SSDP multicast
 * group. start launches two daemon threads that share the running flag. One joins the group, reads
 * datagrams and answers each M-SEARCH with a unicast reply. The other multicasts an ssdp:alive
 * NOTIFY every interval, and both messages point at description.xml on localIp and httpPort. stop
 * clears the flag, closes the shared socket to unblock the receive and interrupts both threads.
 */
package com.miretor.firereceiver

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Minimal SSDP responder advertising a UPnP MediaRenderer.
 *
 * Responds to M-SEARCH with the description.xml URL, and sends periodic
 * NOTIFY advertisements.
 */
class SsdpResponder(
    private val localIp: String,
    private val httpPort: Int,
    private val uuid: String,
    private val friendlyName: String,
) {
    companion object {
        private const val TAG = "SsdpResponder"
        private const val MULTICAST_ADDR = "239.255.255.250"
        private const val MULTICAST_PORT = 1900
        /**
         * 30 seconds between NOTIFYs, far inside the 1800-second max-age that the messages
         * announce.
         */
        private const val NOTIFY_INTERVAL_MS = 30_000L
        private const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
    }

    /**
     * Guards start against a double launch and tells both loops when to end.
     */
    private val running = AtomicBoolean(false)
    /**
     * Assigned by the listener thread after it joins the group; while it is still null, stop has
     * no socket to close.
     */
    private var socket: MulticastSocket? = null
    private var listenThread: Thread? = null
    private var notifyThread: Thread? = null

    private val descriptionUrl: String get() = "http://$localIp:$httpPort/description.xml"

    fun start() {
        // getAndSet makes a second start while running return without launching more threads.
        if (running.getAndSet(true)) return

        listenThread = Thread {
            try {
                val group = InetAddress.getByName(MULTICAST_ADDR)
                val sock = MulticastSocket(MULTICAST_PORT).apply {
                    reuseAddress = true
                    // A null interface from findInterface defers to the socket's default
                    // interface.
                    joinGroup(InetSocketAddress(group, MULTICAST_PORT), findInterface())
                }
                socket = sock
                // A datagram longer than 2048 bytes is cut to the buffer, and only the part that
                // fits is parsed.
                val buf = ByteArray(2048)
                while (running.get()) {
                    // A new packet on each pass restores the full buffer length, which receive
                    // shrinks to the size of the last datagram.
                    val pkt = DatagramPacket(buf, buf.size)
                    try {
                        sock.receive(pkt)
                    } catch (e: Exception) {
                        // Once stop has closed the socket, receive throws; running is false by
                        // then, so nothing is logged and the loop ends at its condition.
                        if (running.get()) Log.w(TAG, "recv error: ${e.message}")
                        continue
                    }
                    val req = String(pkt.data, 0, pkt.length)
                    if (req.startsWith("M-SEARCH", ignoreCase = true)) {
                        handleMSearch(req, pkt.address, pkt.port)
                    }
                }
                // A stop() that came before the socket was set couldn't close it.
                sock.close()
            } catch (e: Exception) {
                Log.e(TAG, "SSDP listener failed: ${e.message}", e)
            }
        }.apply { isDaemon = true; start() }

        notifyThread = Thread {
            while (running.get()) {
                try {
                    // The first alive goes out right away, then one after each sleep.
                    sendAlive()
                    Thread.sleep(NOTIFY_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "notify error: ${e.message}")
                }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop() {
        running.set(false)
        try {
            // Leaves the group before closing; errors are ignored, including those from a socket
            // that is already closed.
            socket?.leaveGroup(InetSocketAddress(InetAddress.getByName(MULTICAST_ADDR), MULTICAST_PORT), findInterface())
        } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        listenThread?.interrupt()
        notifyThread?.interrupt()
    }

    /**
     * Takes the first interface in enumeration order that is up, not loopback and
     * multicast-capable; null when none match or the enumeration throws.
     */
    private fun findInterface(): NetworkInterface? =
        runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence().firstOrNull {
                it.isUp && !it.isLoopback && it.supportsMulticast()
            }
        }.getOrNull()

    private fun handleMSearch(request: String, replyAddr: InetAddress, replyPort: Int) {
        // Echo the requested search target back, defaulting to ssdp:all. The name must start its
        // line, so HOST: doesn't match.
        val st = Regex("""(?im)^ST:\s*(.+)""").find(request)?.groupValues?.get(1)?.trim() ?: "ssdp:all"
        // The search target is echoed into both ST and USN, so ssdp:all gives USN
        // uuid:<uuid>::ssdp:all.
        val msg = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("CACHE-CONTROL: max-age=1800\r\n")
            append("EXT:\r\n")
            append("LOCATION: $descriptionUrl\r\n")
            append("SERVER: Android/UPnP/1.0 MireTorReceiver/0.1\r\n")
            append("ST: $st\r\n")
            append("USN: uuid:$uuid::$st\r\n")
            append("\r\n")
        }
        try {
            // A fresh socket on an ephemeral port sends the reply straight to the requester's
            // source address and port.
            DatagramSocket().use { s ->
                val bytes = msg.toByteArray()
                s.send(DatagramPacket(bytes, bytes.size, replyAddr, replyPort))
            }
        } catch (e: Exception) {
            Log.w(TAG, "reply failed: ${e.message}")
        }
    }

    private fun sendAlive() {
        val group = InetAddress.getByName(MULTICAST_ADDR)
        val msg = buildString {
            append("NOTIFY * HTTP/1.1\r\n")
            append("HOST: $MULTICAST_ADDR:$MULTICAST_PORT\r\n")
            append("CACHE-CONTROL: max-age=1800\r\n")
            append("LOCATION: $descriptionUrl\r\n")
            append("NT: $DEVICE_TYPE\r\n")
            append("NTS: ssdp:alive\r\n")
            append("SERVER: Android/UPnP/1.0 MireTorReceiver/0.1\r\n")
            append("USN: uuid:$uuid::$DEVICE_TYPE\r\n")
            append("\r\n")
        }
        try {
            DatagramSocket().use { s ->
                val bytes = msg.toByteArray()
                // Sent to the multicast group on port 1900 so that every listener on the segment
                // receives it.
                s.send(DatagramPacket(bytes, bytes.size, group, MULTICAST_PORT))
            }
        } catch (e: Exception) {
            Log.w(TAG, "alive notify failed: ${e.message}")
        }
    }
}
