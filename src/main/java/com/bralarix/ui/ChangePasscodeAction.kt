/*
 * Exposes AppViewModel.changePasscode as a three-string function value, passing the current, new
 * and confirmation passcodes through unchanged and in that order.
 */
package com.bralarix.ui

private class ChangePasscodeAction(
    private val viewModel: AppViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(currentPasscode: String, newPasscode: String, confirmPasscode: String) {
        viewModel.changePasscode(
            currentPasscode,
            newPasscode,
            confirmPasscode,
        )
    }
}
