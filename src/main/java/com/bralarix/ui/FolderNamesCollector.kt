/*
 * Copies each emitted list of folder names into the view model's UI state, replacing the previous
 * list.
 */
package com.bralarix.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FolderNamesCollector(
    private val viewModel: AppViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(folderNames: List<String>) {
        viewModel._uiState.update { it.copy(folderNames = folderNames) }
    }
}
