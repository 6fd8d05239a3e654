/*
 * Keeps a per-install device id and Base64 secrets in the private "auth" preferences, and derives
 * and uses secrets. A PIN plus the host's salt gives a secret through PBKDF2, and that secret keys
 * an HMAC over each challenge nonce.
 */
package com.aldavel.protocol

import android.content.Context
import android.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Device identity and pairing secrets, kept in the app's SharedPreferences.
 */
object AuthClient {
    private const val PREFS = "auth"
    private const val DEVICE_ID = "device_id"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The first call stores a random UUID; every later call returns that stored value.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val p = prefs(context)
        p.getString(DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString(DEVICE_ID, id).apply()
        return id
    }

    /**
     * Null when nothing is stored under key.
     */
    fun loadSecret(context: Context, key: String): ByteArray? =
        prefs(context).getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun saveSecret(context: Context, key: String, secret: ByteArray) {
        prefs(context).edit().putString(key, Base64.encodeToString(secret, Base64.NO_WRAP)).apply()
    }

    fun clearSecret(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    /** PBKDF2WithHmacSHA256 of the PIN with the host's salt: 10,000 iterations, 32 bytes. */
    fun deriveSecret(pin: String, salt: ByteArray): ByteArray {
        // The key length is in bits, so 256 gives the 32-byte secret; the same PIN and salt always
        // give the same bytes.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 10_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /** HmacSHA256 of the nonce keyed by the secret. */
    fun computeHmac(secret: ByteArray, nonce: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(nonce)
    }
}
