/*
 * Wraps AppViewModel.requestBiometricUnlock as a no-argument function value that callers invoke
 * directly.
 */
package com.bralarix.ui

private class RequestBiometricUnlockAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestBiometricUnlock()
    }
}
