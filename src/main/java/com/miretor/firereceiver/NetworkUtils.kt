package com.miretor.firereceiver

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

object NetworkUtils {

    /** Returns the first IPv4 address of an up, non-loopback interface, or null if none is found. */
    fun getLocalIpAddress(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                // Interfaces that are down or loopback are skipped; the first IPv4 address found
                // wins, in whatever order the system lists interfaces.
                if (!intf.isUp || intf.isLoopback) continue
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }

    fun friendlyDeviceName(): String {
        val model = Build.MODEL ?: "Fire TV"
        return "MireTor ($model)"
    }

    /** Per-install device UUID, generated once and kept in shared preferences. */
    fun deviceUuid(context: Context): String {
        val prefs = context.getSharedPreferences("miretor", Context.MODE_PRIVATE)
        // The first call generates and stores the UUID; later calls return the stored value.
        return prefs.getString("device_uuid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_uuid", it).apply()
        }
    }

    /** Acquires a reference-counted Wi-Fi multicast lock for SSDP. */
    fun acquireMulticastLock(context: Context): WifiManager.MulticastLock {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wm.createMulticastLock("miretor-ssdp-lock").apply {
            // Reference-counted, so each acquire() needs a matching release() on the returned lock
            // before multicast reception stops.
            setReferenceCounted(true)
            acquire()
        }
    }
}
