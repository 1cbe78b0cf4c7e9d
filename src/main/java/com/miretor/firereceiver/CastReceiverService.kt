/*
 * Runs a UPnP MediaRenderer inside an Android service: onStartCommand starts a NanoHTTPD server on
 * HTTP_PORT and an SsdpResponder that advertises it, and onDestroy stops both. Each request goes
 * through handle, which serves the generated device description and SCPD or passes control posts
 * to control. control reads the SOAPACTION header, keeps the URI from SetAVTransportURI in
 * currentUri, and on Play launches PlayerActivity with it. transportState and stopListener in the
 * companion are shared with other screens: CastStatusActivity reads the state, and the player
 * registers the listener that Stop calls.
 */
package com.miretor.firereceiver

import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log
import fi.iki.elonen.NanoHTTPD

/**
 * UPnP/DLNA MediaRenderer: an HTTP server with the device description, the AVTransport SCPD and
 * its SOAP control, advertised over SSDP. Play opens PlayerActivity with the URI that
 * SetAVTransportURI gave.
 */
class CastReceiverService : Service() {

    companion object {
        private const val TAG = "CastReceiverService"
        /**
         * One fixed port, used by the HTTP server, the SSDP advertisement and the status screen's
         * port line.
         */
        const val HTTP_PORT = 49152
        private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"

        /**
         * Written on NanoHTTPD request threads and read on the main thread by the status screen,
         * hence volatile; it records what the last command asked for, not what the player is
         * actually doing.
         */
        @Volatile var transportState = TransportState.STOPPED
            private set
        @Volatile private var stopListener: (() -> Unit)? = null
        /**
         * Kept between requests: Play sends whatever the last SetAVTransportURI stored, or null
         * when none has come yet.
         */
        @Volatile private var currentUri: String? = null

        /** The player registers here, so Stop can close it. */
        fun setStopListener(listener: (() -> Unit)?) { stopListener = listener }

        /** Each action: its in arguments, then its out arguments, as (name, state variable). */
        private val ACTIONS = listOf(
            Triple("SetAVTransportURI", listOf("InstanceID" to "A_ARG_TYPE_InstanceID", "CurrentURI" to "AVTransportURI",
                "CurrentURIMetaData" to "AVTransportURIMetaData"), emptyList()),
            Triple("Play", listOf("InstanceID" to "A_ARG_TYPE_InstanceID", "Speed" to "TransportPlaySpeed"), emptyList()),
            Triple("Pause", listOf("InstanceID" to "A_ARG_TYPE_InstanceID"), emptyList()),
            Triple("Stop", listOf("InstanceID" to "A_ARG_TYPE_InstanceID"), emptyList()),
            Triple("GetTransportInfo", listOf("InstanceID" to "A_ARG_TYPE_InstanceID"), listOf(
                "CurrentTransportState" to "TransportState", "CurrentTransportStatus" to "TransportStatus",
                "CurrentSpeed" to "TransportPlaySpeed")),
        )
    }

    /**
     * Stays null until a start command has launched the server; onStartCommand uses it to tell
     * whether the receiver is already running.
     */
    private var server: NanoHTTPD? = null
    private var ssdp: SsdpResponder? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Only started, never bound, so binding gets null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started again each time the status screen opens; the receiver starts once.
        if (server != null) return START_STICKY
        // A Wi-Fi multicast lock lets SSDP searches reach the device; it is held until onDestroy
        // releases it.
        multicastLock = NetworkUtils.acquireMulticastLock(this)
        try {
            // If start throws, the also block never completes, so server stays null and the next
            // start command tries again.
            server = object : NanoHTTPD(HTTP_PORT) {
                override fun serve(session: IHTTPSession): Response = handle(session)
            }.also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        } catch (e: Exception) {
            Log.e(TAG, "HTTP server failed to start: ${e.message}", e)
        }
        // Without an address there is no LOCATION to advertise.
        val ip = NetworkUtils.getLocalIpAddress() ?: return START_STICKY
        // The responder gets the same UUID and name that descriptionXml puts in UDN and
        // friendlyName, so a control point sees one device; the test expects its LOCATION to point
        // at /description.xml.
        ssdp = SsdpResponder(ip, HTTP_PORT, NetworkUtils.deviceUuid(this), NetworkUtils.friendlyDeviceName())
            .also { it.start() }
        return START_STICKY
    }

    override fun onDestroy() {
        // SSDP stops first, so the device is no longer advertised before its description URL goes
        // away; the lock is released last.
        ssdp?.stop()
        server?.stop()
        multicastLock?.release()
        super.onDestroy()
    }

    /**
     * Routing looks at the path alone, whatever the HTTP method; any other path gets a plain-text
     * 404.
     */
    private fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = when (session.uri) {
        "/description.xml" -> xml(descriptionXml())
        "/AVTransport/scpd.xml" -> xml(scpdXml())
        "/AVTransport/control" -> control(session)
        else -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found")
    }

    private fun control(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // For a non-form POST, NanoHTTPD puts the raw body into the map under postData; if it is
        // absent the body is an empty string.
        val body = HashMap<String, String>().also { session.parseBody(it) }["postData"] ?: ""
        // SOAPACTION: "urn:schemas-upnp-org:service:AVTransport:1#Play"
        val action = session.headers["soapaction"]?.trim('"', ' ')?.substringAfter('#') ?: ""
        // NanoHTTPD stores header names in lower case, hence soapaction. Example:
        // "urn:schemas-upnp-org:service:AVTransport:1#Play" loses its quotes, then everything up
        // to the #, leaving Play. A missing header gives an empty action, which falls to the 401
        // fault, as does any unlisted name such as Seek.
        when (action) {
            "SetAVTransportURI" -> currentUri = argument(body, "CurrentURI")
            "Play" -> {
                // A Service is not an activity context, so startActivity needs the new-task flag;
                // the extra carries currentUri.
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("video_url", currentUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // PLAYING is set as soon as the activity is requested, before any playback starts.
                transportState = TransportState.PLAYING
            }
            "Pause" -> transportState = TransportState.PAUSED
            "Stop" -> {
                // Called on the request thread; if no player has registered, only the state
                // changes.
                stopListener?.invoke()
                transportState = TransportState.STOPPED
            }
            "GetTransportInfo" -> return soap(action, "<CurrentTransportState>$transportState</CurrentTransportState>" +
                "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>")
            else -> return soapFault(401, "Invalid Action")
        }
        // SetAVTransportURI, Play, Pause and Stop all answer with an empty response element.
        return soap(action, "")
    }

    /** The text of one SOAP argument, with the XML escapes undone. */
    private fun argument(body: String, name: String): String? =
        Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(body)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")
            ?.replace("&amp;", "&")

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    /**
     * For Play this gives a PlayResponse element in the AVTransport namespace, wrapping out, with
     * HTTP 200.
     */
    private fun soap(action: String, out: String) =
        xml(envelope("<u:${action}Response xmlns:u=\"$AVT\">$out</u:${action}Response>"))

    /**
     * Faults go out with HTTP 500 and the UPnP error code in the detail; the test expects 500 and
     * 401 for an unknown action.
     */
    private fun soapFault(code: Int, description: String) = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/xml; charset=\"utf-8\"", envelope(
            "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>"))

    private fun xml(text: String) =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml; charset=\"utf-8\"", text)

    private fun descriptionXml() = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>" +
        "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
        "<friendlyName>${NetworkUtils.friendlyDeviceName()}</friendlyName><manufacturer>MireTor</manufacturer>" +
        "<modelName>Fire TV Receiver</modelName><UDN>uuid:${NetworkUtils.deviceUuid(this)}</UDN>" +
        "<serviceList><service><serviceType>$AVT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>" +
        "<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>" +
        "<eventSubURL>/AVTransport/event</eventSubURL></service></serviceList></device></root>"

    /**
     * The action list is built from ACTIONS, and each relatedStateVariable named there must appear
     * in the state table built below.
     */
    private fun scpdXml(): String {
        fun args(list: List<Pair<String, String>>, direction: String) = list.joinToString("") { (name, variable) ->
            "<argument><name>$name</name><direction>$direction</direction>" +
                "<relatedStateVariable>$variable</relatedStateVariable></argument>"
        }
        val actions = ACTIONS.joinToString("") { (name, inArgs, outArgs) ->
            "<action><name>$name</name><argumentList>${args(inArgs, "in")}${args(outArgs, "out")}</argumentList></action>"
        }
        // Every variable is declared with sendEvents=no; InstanceID is ui4 and the rest are
        // strings.
        val variables = listOf("A_ARG_TYPE_InstanceID" to "ui4", "AVTransportURI" to "string",
            "AVTransportURIMetaData" to "string", "TransportPlaySpeed" to "string", "TransportState" to "string",
            "TransportStatus" to "string").joinToString("") { (name, type) ->
            "<stateVariable sendEvents=\"no\"><name>$name</name><dataType>$type</dataType></stateVariable>"
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
            "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>$actions</actionList>" +
            "<serviceStateTable>$variables</serviceStateTable></scpd>"
    }
}
