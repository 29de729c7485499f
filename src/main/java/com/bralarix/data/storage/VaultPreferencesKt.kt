@file:JvmName("VaultPreferencesKt")

package com.bralarix.data.storage

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * Delegate yields a single DataStore; renaming the file loses stored settings.
 */
internal val Context.vaultDataStore by preferencesDataStore(name = "bralarix_settings")
