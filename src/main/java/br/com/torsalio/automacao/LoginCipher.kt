/*
 * Encrypts a string, or decrypts one when decrypt is true, with an AES-GCM key kept in the Android
 * keystore under one fixed alias, creating that key on first use. Encryption returns the IV and
 * the ciphertext, each Base64-encoded and joined by a colon; decryption expects that same form.
 */
package br.com.torsalio.automacao

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

internal object LoginCipher {
    private const val ALIAS = "automacao_login"

    fun protect(value: String, decrypt: Boolean = false): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is generated only when the alias is absent; later calls, in this run or later
        // ones, reuse the stored key.
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(
                            ALIAS, KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE
                            )
                            .build()
                    )
                }.generateKey()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = keyStore.getKey(ALIAS, null)
        // Base64 output never contains a colon, so splitting a value this object produced yields
        // exactly the IV and the ciphertext.
        return if (decrypt) {
            // Stored form is "<iv>:<ciphertext>", both Base64
            val parts = value.split(":")
            // The 128-bit tag length must match the one used when encrypting; doFinal throws if
            // the authentication tag does not verify.
            cipher.init(
                Cipher.DECRYPT_MODE, key,
                GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            )
            String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                Charsets.UTF_8
            )
        } else {
            // The keystore picks a fresh IV at init; reading cipher.iv stores it with the
            // ciphertext so decryption can reuse it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(
                    cipher.doFinal(value.toByteArray(Charsets.UTF_8)),
                    Base64.NO_WRAP
                )
        }
    }
}
