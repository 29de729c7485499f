/*
 * Forwards the chosen AppThemeMode unchanged to AppViewModel.setThemeMode, so UI code can treat
 * the setting as a plain function.
 */
package com.bralarix.ui

import com.bralarix.data.storage.AppThemeMode

private class SetThemeModeAction(
    private val viewModel: AppViewModel,
) : (AppThemeMode) -> Unit {
    override fun invoke(mode: AppThemeMode) {
        viewModel.setThemeMode(mode)
    }
}
