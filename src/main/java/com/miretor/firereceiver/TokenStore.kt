/*
 * Persists OAuth tokens in one private SharedPreferences file, with keys prefixed by provider, so
 * provider google gives google_access_token, google_refresh_token and google_expires_at.
 */
package com.miretor.firereceiver

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Simple persistent store for OAuth tokens per provider.
 */
object TokenStore {
    private const val PREFS = "miretor_oauth"

    fun saveTokens(
        context: Context,
        provider: String,
        accessToken: String,
        refreshToken: String?,
        expiresAtMs: Long,
    ) {
        prefs(context).edit {
            putString("${provider}_access_token", accessToken)
            putLong("${provider}_expires_at", expiresAtMs)
            // A null refresh token leaves any stored one in place, so a response without one keeps
            // the user signed in.
            if (refreshToken != null) putString("${provider}_refresh_token", refreshToken)
        }
    }

    fun accessToken(context: Context, provider: String): String? =
        prefs(context).getString("${provider}_access_token", null)

    fun refreshToken(context: Context, provider: String): String? =
        prefs(context).getString("${provider}_refresh_token", null)

    /**
     * Returns 0 when nothing was saved, which reads as long expired.
     */
    fun expiresAt(context: Context, provider: String): Long =
        prefs(context).getLong("${provider}_expires_at", 0L)

    /**
     * Depends only on the refresh token; a stored access token alone doesn't count.
     */
    fun isSignedIn(context: Context, provider: String): Boolean =
        refreshToken(context, provider) != null

    /**
     * Removes all three keys, so isSignedIn is false afterwards.
     */
    fun clear(context: Context, provider: String) {
        prefs(context).edit {
            remove("${provider}_access_token")
            remove("${provider}_refresh_token")
            remove("${provider}_expires_at")
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
