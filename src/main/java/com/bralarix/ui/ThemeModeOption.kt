/*
 * Pairs a text label with an AppThemeMode value as one selectable option.
 */
package com.bralarix.ui

import com.bralarix.data.storage.AppThemeMode

data class ThemeModeOption(
    val label: String,
    val mode: AppThemeMode
)
