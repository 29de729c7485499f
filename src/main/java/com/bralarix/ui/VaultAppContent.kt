/*
 * Chooses which top-level screen to show from the current `AppUiState` and wires the vault
 * screen's user actions to the app. Passcode setup comes first, then unlocking, and the vault
 * screen only once a passcode exists and the vault is unlocked. Vault actions either call
 * `AppViewModel` methods directly or write into `MutableState` holders owned by the caller. Those
 * holders are dialog flags, pending item ids and file names, filter, sort and folder names, and
 * the selected-id set, which the caller reads to show dialogs and build `displayedVaultItems`.
 */
package com.bralarix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bralarix.data.model.VaultItem

/**
 * Renders whatever its state holders say but opens no dialogs itself: each request only flips a
 * flag or records a pending item, so the caller must watch those holders for anything to happen.
 */
@Composable
internal fun VaultAppContent(
    paddingValues: PaddingValues,
    model: AppViewModel,
    displayedVaultItems: List<VaultItem>,
    vaultSearchQuery: MutableState<String>,
    availableFolders: List<String>,
    activeFolderFilter: String,
    vaultFolderFilterName: MutableState<String>,
    showCreateFolderDialog: MutableState<Boolean>,
    activeFilter: VaultFilterOption,
    vaultFilterName: MutableState<String>,
    activeSort: VaultSortOption,
    vaultSortName: MutableState<String>,
    showImportTypeDialog: MutableState<Boolean>,
    shareVerificationItemId: MutableState<String?>,
    shareVerificationFileName: MutableState<String?>,
    exportChoiceItemId: MutableState<String?>,
    exportChoiceFileName: MutableState<String?>,
    deleteVerificationItemId: MutableState<String?>,
    deleteVerificationFileName: MutableState<String?>,
    moveFolderItemId: MutableState<String?>,
    selectionMode: Boolean,
    showBulkShareVerificationDialog: MutableState<Boolean>,
    showBulkMoveFolderDialog: MutableState<Boolean>,
    showBulkExportChoiceDialog: MutableState<Boolean>,
    showBulkDeleteVerificationDialog: MutableState<Boolean>,
    uiState: State<AppUiState>,
    selectedItemIds: MutableState<Set<String>>,
) {
    // Applies the scaffold's insets first and then a fixed 16 dp margin, so content never sits
    // under system or app bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The order of these checks matters: the unlock screen is reachable only after a passcode
        // exists, and the vault only when both conditions hold.
        if (!uiState.value.hasPasscode) {
            // `remember(model)` keeps one function reference across recompositions and makes a new
            // one only if a different model instance is passed.
            SetupPasscodeScreen(
                biometricAvailable = uiState.value.biometricAvailable,
                onCreatePasscode = remember(model) { model::createPasscode },
            )
        } else if (!uiState.value.isUnlocked) {
            // Biometric unlock is offered only when the user enabled it and the device supports
            // it, whereas setup checks device support alone.
            UnlockScreen(
                biometricAvailable = uiState.value.biometricEnabled && uiState.value.biometricAvailable,
                queuedImportCount = uiState.value.queuedImportCount,
                onUnlockWithPasscode = remember(model) { model::unlockWithPasscode },
                onUnlockWithBiometric = remember(model) { model::requestBiometricUnlock },
            )
        } else {
            // `vaultItems` is the filtered and sorted list while the total comes from the full
            // list, so the screen can show, for example, 3 of 10 items. Filter and sort changes
            // are stored as enum names for the caller to map back.
            VaultScreen(
                vaultItems = displayedVaultItems,
                totalVaultItemCount = uiState.value.vaultItems.size,
                searchQuery = vaultSearchQuery.value,
                onSearchQueryChange = remember(vaultSearchQuery) { { vaultSearchQuery.value = it } },
                availableFolders = availableFolders,
                activeFolderFilter = activeFolderFilter,
                // A null folder selection means "show all folders"
                onFolderFilterChange = remember(vaultFolderFilterName) { { vaultFolderFilterName.value = it ?: ALL_FOLDERS_FILTER } },
                onCreateFolder = remember(showCreateFolderDialog) { { showCreateFolderDialog.value = true } },
                activeFilter = activeFilter,
                onFilterChange = remember(vaultFilterName) { { vaultFilterName.value = it.name } },
                activeSort = activeSort,
                onSortChange = remember(vaultSortName) { { vaultSortName.value = it.name } },
                previewPaths = uiState.value.previewPaths,
                failedPreviewIds = uiState.value.previewFailedIds,
                importRunning = uiState.value.importRunning,
                importProgressCurrent = uiState.value.importProgressCurrent,
                importProgressTotal = uiState.value.importProgressTotal,
                exportRunning = uiState.value.exportRunning,
                exportProgressCurrent = uiState.value.exportProgressCurrent,
                exportProgressTotal = uiState.value.exportProgressTotal,
                exportRemovingFromVault = uiState.value.exportRemovingFromVault,
                onCancelExport = remember(model) { model::cancelExport },
                onImportRequest = remember(showImportTypeDialog) { { showImportTypeDialog.value = true } },
                onOpenItem = remember(model) { model::openItem },
                onRequestPreview = remember(model) { model::requestPreviewForItem },
                onShareItem = remember(shareVerificationItemId, shareVerificationFileName) {
                    {
                        // Sharing starts nothing here: it records the item's id and name as a pair
                        // so a verification dialog can show the file name and act on the id.
                        shareVerificationItemId.value = it.id
                        // Both holders are written together, so the dialog always sees the name
                        // belonging to the chosen id.
                        shareVerificationFileName.value = it.originalName
                    }
                },
                onExportItem = remember(exportChoiceItemId, exportChoiceFileName) {
                    {
                        // Export records the item the same way, leaving the choice of how to
                        // export to a dialog that reads these two holders.
                        exportChoiceItemId.value = it.id
                        exportChoiceFileName.value = it.originalName
                    }
                },
                onDeleteItem = remember(deleteVerificationItemId, deleteVerificationFileName) {
                    {
                        // Delete is deferred to a verification dialog in the same way, so no item
                        // is removed by this tap alone.
                        deleteVerificationItemId.value = it.id
                        deleteVerificationFileName.value = it.originalName
                    }
                },
                onMoveFolderItem = remember(moveFolderItemId) { { moveFolderItemId.value = it.id } },
                onSelectItem = remember { { itemId: String -> selectedItemIds.value = selectedItemIds.value + itemId } },
                selectionMode = selectionMode,
                selectedItemIds = selectedItemIds.value,
                onToggleSelection = remember {
                    { itemId: String ->
                        selectedItemIds.value = if (selectedItemIds.value.contains(itemId)) {
                            // Toggling removes an id that is already selected, so `{a, b}` toggled
                            // with `b` becomes `{a}`. A new immutable set is assigned each time,
                            // which is what makes the state change visible.
                            selectedItemIds.value - itemId
                        } else {
                            // Otherwise the id is added. `onSelectItem` and `onSelectItemForBulk`
                            // only ever add, so selecting an id that is already selected leaves
                            // the set unchanged.
                            selectedItemIds.value + itemId
                        }
                    }
                },
                onSelectItemForBulk = remember { { itemId: String -> selectedItemIds.value = selectedItemIds.value + itemId } },
                onClearSelection = remember(selectedItemIds) { { selectedItemIds.value = emptySet() } },
                onBulkShareRequest = remember(showBulkShareVerificationDialog) { { showBulkShareVerificationDialog.value = true } },
                onBulkMoveRequest = remember(showBulkMoveFolderDialog) { { showBulkMoveFolderDialog.value = true } },
                onBulkExportRequest = remember(showBulkExportChoiceDialog) { { showBulkExportChoiceDialog.value = true } },
                onBulkDeleteRequest = remember(showBulkDeleteVerificationDialog) { { showBulkDeleteVerificationDialog.value = true } },
            )
        }
    }
}
