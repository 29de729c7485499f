/*
 * Forwards an integer timeout unchanged to AppViewModel.setLockTimeout as a single-argument
 * function value.
 */
package com.bralarix.ui

private class SetLockTimeoutAction(
    private val viewModel: AppViewModel,
) : (Int) -> Unit {
    override fun invoke(timeout: Int) {
        viewModel.setLockTimeout(timeout)
    }
}
