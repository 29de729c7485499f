/*
 * Theme choices, each paired with the string used to store it.
 */
package com.bralarix.data.storage

enum class AppThemeMode(
    val storageValue: String
) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun fromStorage(value: String?): AppThemeMode {
            // Null or unrecognised stored values fall back to SYSTEM.
            return entries.firstOrNull { it.storageValue == value } ?: SYSTEM
        }
    }
}
