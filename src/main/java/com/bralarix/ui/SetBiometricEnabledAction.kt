/*
 * Forwards a boolean toggle unchanged to AppViewModel.setBiometricEnabled as a single-argument
 * function value.
 */
package com.bralarix.ui

private class SetBiometricEnabledAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBiometricEnabled(enabled)
    }
}
