/*
 * Passes the entered passcode unchanged to AppViewModel.unlockWithPasscode as a single-argument
 * function value.
 */
package com.bralarix.ui

private class UnlockWithPasscodeAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(passcode: String) {
        viewModel.unlockWithPasscode(passcode)
    }
}
