/*
 * Wraps AppViewModel.cancelExport as a no-argument function value that can be passed where a plain
 * callback is expected.
 */
package com.bralarix.ui

private class CancelExportAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelExport()
    }
}
