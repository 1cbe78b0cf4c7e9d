package com.miretor.firereceiver

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * OAuth 2.0 device authorization grant (RFC 8628) for Google and Microsoft, with tokens kept in
 * TokenStore under the provider's name. All network calls are synchronous: call them off the
 * main thread.
 */
object OAuthManager {

    private const val TAG = "OAuthManager"
    private const val DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"

    data class Config(
        val provider: String,
        val clientId: String,
        val clientSecret: String?,
        val deviceCodeUrl: String,
        val tokenUrl: String,
        val scope: String,
    )

    data class DeviceCode(
        val deviceCode: String,
        val userCode: String,
        val verificationUrl: String,
        val expiresInSec: Int,
        val intervalSec: Int,
    )

    fun googleConfig(context: Context) = Config(
        provider = "google",
        clientId = context.getString(R.string.google_oauth_client_id),
        clientSecret = context.getString(R.string.google_oauth_client_secret),
        deviceCodeUrl = "https://oauth2.googleapis.com/device/code",
        tokenUrl = "https://oauth2.googleapis.com/token",
        // Listing, download, copy, export and delete of the user's files need the full Drive scope.
        scope = "https://www.googleapis.com/auth/drive",
    )

    fun microsoftConfig(context: Context): Config {
        val base = "https://login.microsoftonline.com/${context.getString(R.string.microsoft_oauth_tenant)}/oauth2/v2.0"
        return Config(
            provider = "microsoft",
            clientId = context.getString(R.string.microsoft_oauth_client_id),
            clientSecret = null,
            deviceCodeUrl = "$base/devicecode",
            tokenUrl = "$base/token",
            scope = "Files.Read Files.Read.All offline_access",
        )
    }

    fun isSignedIn(context: Context, provider: String): Boolean = TokenStore.isSignedIn(context, provider)

    /**
     * The stored access token while it is unexpired, else a refreshed one (saved to TokenStore),
     * else null when there is no refresh token or the provider refuses it.
     */
    fun getValidAccessToken(context: Context, config: Config): String? {
        val access = TokenStore.accessToken(context, config.provider)
        if (access != null && System.currentTimeMillis() < TokenStore.expiresAt(context, config.provider)) return access
        val refresh = TokenStore.refreshToken(context, config.provider) ?: return null
        val json = post(config.tokenUrl, config, "grant_type" to "refresh_token", "refresh_token" to refresh)
        if (json == null || json.has("error")) return null
        return saveTokens(context, config, json)
    }

    /** Asks the provider for a device code and the user code to show; null on failure. */
    fun requestDeviceCode(config: Config): DeviceCode? {
        val json = post(config.deviceCodeUrl, config, "scope" to config.scope) ?: return null
        return try {
            DeviceCode(
                deviceCode = json.getString("device_code"),
                userCode = json.getString("user_code"),
                // Microsoft names it verification_uri, Google verification_url.
                verificationUrl = json.optString("verification_uri", json.optString("verification_url")),
                expiresInSec = json.optInt("expires_in", 900),
                intervalSec = json.optInt("interval", 5),
            )
        } catch (e: Exception) {
            Log.w(TAG, "device code response unreadable: ${e.message}")
            null
        }
    }

    /**
     * One poll of the token endpoint: the provider's error code (such as authorization_pending),
     * or null once the tokens have come and been saved.
     */
    fun pollForTokens(context: Context, config: Config, deviceCode: String): String? {
        val json = post(config.tokenUrl, config, "grant_type" to DEVICE_CODE_GRANT, "device_code" to deviceCode)
            ?: return "network_error"
        if (json.has("error")) return json.getString("error")
        saveTokens(context, config, json)
        return null
    }

    private fun saveTokens(context: Context, config: Config, json: JSONObject): String {
        val access = json.getString("access_token")
        TokenStore.saveTokens(
            context, config.provider, access,
            json.optString("refresh_token", null),
            System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000,
        )
        return access
    }

    /**
     * Form-encoded POST with the client's id (and secret, when it has one). Error statuses still
     * give their JSON body, since the OAuth errors travel in it; a network failure gives null.
     */
    private fun post(url: String, config: Config, vararg params: Pair<String, String>): JSONObject? {
        val form = (listOf("client_id" to config.clientId) +
                (config.clientSecret?.let { listOf("client_secret" to it) } ?: emptyList()) + params)
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(form.toByteArray()) }
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            JSONObject(stream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            Log.w(TAG, "POST $url error: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }
}
