/*
 * Encrypts the Apex credentials as JSON under an AndroidKeyStore AES-GCM key and reads them back
 * into an ApexTokenState. state() reads the IV and ciphertext, decodes the Base64, decrypts, then
 * parses the JSON. Bytes that can never be opened are deleted and reported as Absent, while other
 * failures to open the store are reported as Unavailable and the bytes are kept. save() and
 * clear() commit synchronously, rewrite the previous pair if a commit fails, and then throw.
 * deviceKey() creates the key the first time it finds none under its alias.
 */
package com.selmerex.signal.data.apex

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stores the Apex activation for this installation.
 *
 * The credentials are encrypted under an AndroidKeyStore AES-GCM key and kept in private
 * shared preferences as a Base64 IV and ciphertext pair.
 */
public class KeystoreApexTokenStore(private val prefs: SharedPreferences) : ApexTokenStore {
    /**
     * Only the application context's preferences are used, so every store built from any Context
     * reads and writes the same file.
     */
    public constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE),
    )

    @Serializable
    data class StoredCredentials(val token: String, val clientId: String, val baseUrl: String) {
        /** Keeps the access token out of diagnostic text. */
        override fun toString(): String = "StoredCredentials(token=***, clientId=$clientId, baseUrl=$baseUrl)"
    }

    /**
     * With unknown keys ignored, a payload that carries extra fields still parses instead of being
     * discarded as corrupt.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Goes through state(), so a plain read can delete corrupt storage; Absent and Unavailable
     * both come back as null, and only state() tells them apart.
     */
    override fun load(): ApexCredentials? =
        (state() as? ApexTokenState.Present)?.credentials

    override fun state(): ApexTokenState {
        val ivText = prefs.getString(KEY_IV, null)
        val ciphertextText = prefs.getString(KEY_CIPHERTEXT, null)
        when {
            // A missing pair is Absent without any write; exactly one missing value is a
            // half-written pair, which can never decrypt and is discarded.
            ivText == null && ciphertextText == null -> return ApexTokenState.Absent
            ivText == null || ciphertextText == null -> return discardCorrupt()
        }
        // Bytes that are not valid Base64 can never be decrypted, so they are discarded.
        val iv = try { Base64.getDecoder().decode(ivText) } catch (_: IllegalArgumentException) { return discardCorrupt() }
        val ciphertext = try { Base64.getDecoder().decode(ciphertextText) } catch (_: IllegalArgumentException) { return discardCorrupt() }

        val plaintext = try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The stored IV is passed back in, and the tag length must match the one used by
            // save(), where the cipher chose the IV itself.
            cipher.init(Cipher.DECRYPT_MODE, deviceKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.doFinal(ciphertext)
        } catch (_: AEADBadTagException) {
            return discardCorrupt()
        } catch (_: IllegalBlockSizeException) {
            return discardCorrupt()
        } catch (_: InvalidAlgorithmParameterException) {
            return discardCorrupt()
        } catch (_: InvalidKeyException) {
            // A bad tag, wrong block size, bad IV or bad key means these bytes cannot be opened
            // with this key, so they are treated as corrupt.
            return discardCorrupt()
        } catch (_: Exception) {
            // The device could not open the store at all. This is not proof that the activation is
            // corrupt, so the stored bytes are kept.
            return ApexTokenState.Unavailable
        }

        // Text that decrypts but is not valid StoredCredentials JSON is also discarded; the
        // decrypted bytes are zeroed in finally on every path, including success.
        return try {
            val credentials = json.decodeFromString(StoredCredentials.serializer(), String(plaintext, Charsets.UTF_8))
            ApexTokenState.Present(ApexCredentials(credentials.token, credentials.clientId, credentials.baseUrl))
        } catch (_: Exception) {
            discardCorrupt()
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Removes bytes that can never authenticate again.
     *
     * Cleanup is best effort: its outcome does not change what this read reports.
     */
    private fun discardCorrupt(): ApexTokenState {
        // The commit result and any exception are ignored, so this always reports Absent even if
        // the bytes remain and are found again on the next read.
        runCatching {
            prefs.edit().remove(KEY_IV).remove(KEY_CIPHERTEXT).commit()
        }
        return ApexTokenState.Absent
    }

    /**
     * Exceptions from encryption reach the caller unchanged, and the plaintext bytes are still
     * zeroed in finally.
     */
    override fun save(credentials: ApexCredentials) {
        val plaintext = json.encodeToString(
            StoredCredentials.serializer(),
            StoredCredentials(credentials.token, credentials.clientId, credentials.baseUrl),
        ).toByteArray(Charsets.UTF_8)
        // Keep the previous pair so a failed write can be rolled back.
        val previousIv = prefs.getString(KEY_IV, null)
        val previousCiphertext = prefs.getString(KEY_CIPHERTEXT, null)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, deviceKey())
            val ciphertext = cipher.doFinal(plaintext)
            // Both values go in one edit and commit() blocks and returns whether the write reached
            // storage, so IV and ciphertext are written together or not at all.
            val saved = prefs.edit()
                .putString(KEY_IV, Base64.getEncoder().encodeToString(cipher.iv))
                .putString(KEY_CIPHERTEXT, Base64.getEncoder().encodeToString(ciphertext))
                .commit()
            // Each previous value is put back, or removed if it was absent; the result of this
            // rollback commit is not checked, and the exception is thrown either way.
            if (!saved) {
                prefs.edit().apply {
                    if (previousIv == null) remove(KEY_IV) else putString(KEY_IV, previousIv)
                    if (previousCiphertext == null) remove(KEY_CIPHERTEXT) else putString(KEY_CIPHERTEXT, previousCiphertext)
                }.commit()
                throw IllegalStateException(STORAGE_FAILURE)
            }
        } finally {
            plaintext.fill(0)
        }
    }

    override fun clear() {
        val previousIv = prefs.getString(KEY_IV, null)
        val previousCiphertext = prefs.getString(KEY_CIPHERTEXT, null)
        // Nothing stored means nothing to remove and no write at all.
        if (previousIv == null && previousCiphertext == null) return
        if (prefs.edit().remove(KEY_IV).remove(KEY_CIPHERTEXT).commit()) return

        // Removal failed. Restore the previous pair, then make the failure explicit to the caller.
        prefs.edit().apply {
            // Only the values that existed before are written back, so a half pair stays a half
            // pair.
            if (previousIv != null) putString(KEY_IV, previousIv)
            if (previousCiphertext != null) putString(KEY_CIPHERTEXT, previousCiphertext)
        }.commit()
        throw IllegalStateException(CLEAR_FAILURE)
    }

    /**
     * Opens the AndroidKeyStore on each call; an entry under the alias that is not a SecretKey
     * makes as? yield null, so a new 256-bit GCM key is generated under that alias, usable without
     * user authentication.
     */
    private fun deviceKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    public companion object {
        public const val PREFERENCES_FILE: String = "apex_device"
        public const val KEY_IV: String = "credentials_iv"
        public const val KEY_CIPHERTEXT: String = "credentials_ciphertext"
        /**
         * A different alias makes deviceKey() generate a fresh key, so existing ciphertext would
         * fail its tag check and be discarded as corrupt.
         */
        private const val KEY_ALIAS: String = "selmerex.apex.device.v1"
        private const val ANDROID_KEYSTORE: String = "AndroidKeyStore"
        private const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        private const val KEY_BITS: Int = 256
        private const val GCM_TAG_BITS: Int = 128
        private const val STORAGE_FAILURE: String = "the device could not store the activation"
        private const val CLEAR_FAILURE: String = "the device could not remove the activation"
    }
}
