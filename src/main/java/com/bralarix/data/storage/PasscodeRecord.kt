/*
 * Pairs a passcode hash with its salt, both held as Base64 text.
 */
package com.bralarix.data.storage

data class PasscodeRecord(
    val hashBase64: String,
    val saltBase64: String
)
