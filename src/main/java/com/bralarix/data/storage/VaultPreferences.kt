/*
 * Stores the vault's passcode record, biometric flag, lock timeout, theme and disclaimer state in
 * a Preferences DataStore taken from a Context extension. Settings reach callers as a flow that is
 * mapped again on every store change. The passcode is read once on demand, and each setter writes
 * its keys in a single edit transaction.
 */
@file:JvmName("VaultPreferencesKt")

package com.bralarix.data.storage

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class VaultPreferences(private val context: Context) {
    private val store: DataStore<Preferences> = context.vaultDataStore

    /**
     * Keys that are absent fall back to defaults. For example, with no timeout stored,
     * lockTimeoutSeconds comes out as 300.
     */
    val securitySettings: Flow<SecuritySettings> = store.data.map { prefs ->
        SecuritySettings(
            passcodeSet = prefs[PASSCODE_HASH] != null && prefs[PASSCODE_SALT] != null,
            biometricEnabled = prefs[BIOMETRIC_ENABLED] ?: false,
            lockTimeoutSeconds = prefs[LOCK_TIMEOUT_SECONDS] ?: DEFAULT_LOCK_TIMEOUT_SECONDS,
            themeMode = AppThemeMode.fromStorage(prefs[THEME_MODE]),
            disclaimerAcknowledged = prefs[DISCLAIMER_ACKNOWLEDGED] ?: false
        )
    }

    suspend fun getPasscodeRecord(): PasscodeRecord? {
        // first() takes one current snapshot and stops, rather than collecting later updates.
        val prefs = store.data.first()
        val hash = prefs[PASSCODE_HASH]
        val salt = prefs[PASSCODE_SALT]

        // A record is only usable when both parts are present and non-blank
        return if (hash.isNullOrBlank() || salt.isNullOrBlank()) {
            null
        } else {
            PasscodeRecord(hashBase64 = hash, saltBase64 = salt)
        }
    }

    suspend fun savePasscode(hashBase64: String, saltBase64: String) {
        // Both keys are written in one edit so that no reader sees a new hash paired with an old
        // salt.
        store.edit { prefs ->
            prefs[PASSCODE_HASH] = hashBase64
            prefs[PASSCODE_SALT] = saltBase64
        }
    }

    suspend fun setBiometricEnabled(enabled: Boolean) {
        store.edit { prefs ->
            prefs[BIOMETRIC_ENABLED] = enabled
        }
    }

    suspend fun setLockTimeoutSeconds(seconds: Int) {
        store.edit { prefs ->
            prefs[LOCK_TIMEOUT_SECONDS] = seconds
        }
    }

    suspend fun setThemeMode(mode: AppThemeMode) {
        store.edit { prefs ->
            prefs[THEME_MODE] = mode.storageValue
        }
    }

    suspend fun setDisclaimerAcknowledged(acknowledged: Boolean) {
        store.edit { prefs ->
            prefs[DISCLAIMER_ACKNOWLEDGED] = acknowledged
        }
    }

    companion object {
        private val PASSCODE_HASH = stringPreferencesKey("passcode_hash")
        private val PASSCODE_SALT = stringPreferencesKey("passcode_salt")
        private val BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
        private val LOCK_TIMEOUT_SECONDS = intPreferencesKey("lock_timeout_seconds")
        private val THEME_MODE = stringPreferencesKey("theme_mode")
        private val DISCLAIMER_ACKNOWLEDGED = booleanPreferencesKey("disclaimer_acknowledged")
        /**
         * Used only when no timeout has been saved.
         */
        const val DEFAULT_LOCK_TIMEOUT_SECONDS = 300
    }
}

/**
 * The delegate yields one shared DataStore for this file name, and DataStore requires a single
 * active instance per file.
 */
internal val Context.vaultDataStore by preferencesDataStore(name = "bralarix_settings")
