/*
 * Drives the receiver end to end, the way a control point would. The test opens the cast screen,
 * sends an SSDP M-SEARCH, reads LOCATION from the reply and fetches the description. It then posts
 * SOAP actions through soap and checks which activity comes to the top and the transport state
 * GetTransportInfo reports.
 */
package com.miretor.firereceiver

import com.miretor.firereceiver.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/** A control point finds the receiver, casts a URL to it and stops it. */
@RunWith(RobolectricTestRunner::class)
class CastReceiverTest {
    private val host = Host().launch()

    /**
     * After each test, stops the services the host started, including the receiver that holds
     * HTTP_PORT.
     */
    @After fun stopReceiver() = host.stopServices()

    /**
     * Returns the status and body. Bodies for error statuses come from errorStream, because
     * HttpURLConnection's inputStream throws for them.
     */
    private fun soap(action: String, args: String = ""): Pair<Int, String> {
        val avt = "urn:schemas-upnp-org:service:AVTransport:1"
        val conn = URL("http://10.77.0.1:${CastReceiverService.HTTP_PORT}/AVTransport/control").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        // The quoted service#action form, which control cuts down to the action name.
        conn.setRequestProperty("SOAPACTION", "\"$avt#$action\"")
        conn.outputStream.use {
            it.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:$action xmlns:u=\"$avt\">" +
                "<InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>").toByteArray())
        }
        val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        return conn.responseCode to body
    }

    @Test
    fun controlPointFindsCastsAndStops() {
        host.step("click:castOptionButton")
        assertTrue(host.screen(), host.screen().contains("Address: 10.77.0.1") && host.screen().contains("Waiting for a video"))

        // A 1000 ms soTimeout makes receive fail instead of blocking, so waitUntil can resend the
        // search until a reply arrives.
        val location = DatagramSocket().use { socket ->
            socket.soTimeout = 1000
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            val reply = DatagramPacket(ByteArray(2048), 2048)
            host.waitUntil {
                socket.send(DatagramPacket(search.toByteArray(), search.length, InetAddress.getByName("10.77.0.1"), 1900))
                runCatching { socket.receive(reply) }.isSuccess
            }
            val text = String(reply.data, 0, reply.length)
            assertTrue(text, text.contains("\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"))
            // LOCATION is taken up to the first whitespace, which the CRLF after it supplies.
            Regex("LOCATION: (\\S+)").find(text)!!.groupValues[1]
        }
        assertEquals("http://10.77.0.1:49152/description.xml", location)
        assertTrue(URL(location).readText().contains("<friendlyName>${NetworkUtils.friendlyDeviceName()}</friendlyName>"))

        // The & in the query is sent escaped as &amp;, and the player screen must show it
        // unescaped.
        soap("SetAVTransportURI", "<CurrentURI>http://10.77.0.1:9/movie.mp4?a=1&amp;b=2</CurrentURI>")
        soap("Play")
        assertTrue(host.waitUntil { host.top is PlayerActivity })
        assertTrue(host.screen().contains("(video http://10.77.0.1:9/movie.mp4?a=1&b=2)"))
        assertTrue(soap("GetTransportInfo").second.contains("<CurrentTransportState>PLAYING</CurrentTransportState>"))

        soap("Stop")
        // After Stop the player closes and CastStatusActivity is on top again.
        assertTrue(host.waitUntil { host.top is CastStatusActivity })
        assertTrue(soap("GetTransportInfo").second.contains("<CurrentTransportState>STOPPED</CurrentTransportState>"))
        // The receiver does not handle Seek, so it answers with HTTP 500 and UPnP error 401.
        val (status, fault) = soap("Seek")
        assertEquals(500, status)
        assertTrue(fault.contains("<errorCode>401</errorCode>"))
    }
}
