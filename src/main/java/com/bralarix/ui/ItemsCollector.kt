/*
 * Puts each emitted vault item list into UI state and, in the same update, prunes cached preview
 * paths and failure marks whose ids are no longer present.
 */
package com.bralarix.ui

import com.bralarix.data.model.VaultItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ItemsCollector(
    private val viewModel: AppViewModel
) : FlowCollector<List<VaultItem>> {
    override suspend fun emit(items: List<VaultItem>) {
        viewModel._uiState.update {
            // Drop preview state belonging to items that are no longer in the vault.
            val ids = items.map { item -> item.id }.toSet()
            // For example, items with ids 1 and 2 cause a cached path for id 3 to be removed.
            val trimmedPaths = it.previewPaths.filterKeys { id -> id in ids }
            val trimmedFailed = it.previewFailedIds.filter { id -> id in ids }.toSet()
            it.copy(
                vaultItems = items,
                previewPaths = trimmedPaths,
                previewFailedIds = trimmedFailed
            )
        }
    }
}
