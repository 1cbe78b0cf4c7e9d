package com.miretor.firereceiver

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Starts the cast receiver and shows how a phone on the same network finds this TV. */
class CastStatusActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast_status)
        startService(Intent(this, CastReceiverService::class.java))
        findViewById<TextView>(R.id.deviceNameText).text = NetworkUtils.friendlyDeviceName()
    }

    /** Refreshed on every return to the front, e.g. after the player closes. */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.ipAddressText).text =
            "Address: ${NetworkUtils.getLocalIpAddress() ?: "none — connect the TV to a network"}"
        findViewById<TextView>(R.id.portText).text = "Port: ${CastReceiverService.HTTP_PORT}"
        findViewById<TextView>(R.id.statusText).setText(
            if (CastReceiverService.transportState == TransportState.PLAYING) R.string.status_playing else R.string.status_idle
        )
    }
}
