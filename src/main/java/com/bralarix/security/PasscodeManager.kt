/*
 * Stores a passcode only as a salted PBKDF2-HMAC-SHA256 hash, saving hash and salt as Base64
 * strings in preferences. Creating one draws a fresh random salt, and verifying reruns the
 * derivation with the stored salt. Changing requires the current passcode to verify first.
 */
package com.bralarix.security

import android.util.Base64
import com.bralarix.data.storage.VaultPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PasscodeManager(private val preferences: VaultPreferences) {
    suspend fun hasPasscode(): Boolean = preferences.getPasscodeRecord() != null

    suspend fun createPasscode(passcode: String) {
        // Length counts UTF-16 chars, so "1234" is the shortest accepted passcode.
        require(passcode.length >= MIN_PASSCODE_LENGTH) { "Passcode must be at least $MIN_PASSCODE_LENGTH characters." }
        val salt = ByteArray(SALT_BYTES).also(::nextSecureBytes)
        val hash = deriveHash(passcode, salt)
        preferences.savePasscode(
            hashBase64 = Base64.encodeToString(hash, Base64.NO_WRAP),
            saltBase64 = Base64.encodeToString(salt, Base64.NO_WRAP),
        )
    }

    suspend fun verifyPasscode(passcode: String): Boolean {
        // With no stored record, every passcode fails.
        val record = preferences.getPasscodeRecord() ?: return false
        // Text encoded with NO_WRAP decodes correctly with DEFAULT.
        val salt = Base64.decode(record.saltBase64, Base64.DEFAULT)
        val expectedHash = Base64.decode(record.hashBase64, Base64.DEFAULT)
        val actualHash = deriveHash(passcode, salt)
        // Constant-time comparison.
        return MessageDigest.isEqual(expectedHash, actualHash)
    }

    suspend fun changePasscode(current: String, next: String): Boolean {
        if (!verifyPasscode(current)) return false
        createPasscode(next)
        return true
    }

    private fun deriveHash(passcode: String, salt: ByteArray): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 32 bytes times 8 requests a 256-bit output; the 120,000 iterations make each guess
        // costly.
        val spec = PBEKeySpec(passcode.toCharArray(), salt, HASH_ITERATIONS, HASH_BYTES * 8)
        return factory.generateSecret(spec).encoded
    }

    private fun nextSecureBytes(buffer: ByteArray) {
        SecureRandom().nextBytes(buffer)
    }

    companion object {
        const val MIN_PASSCODE_LENGTH = 4
        private const val HASH_ITERATIONS = 120_000
        private const val HASH_BYTES = 32
        private const val SALT_BYTES = 16
    }
}
