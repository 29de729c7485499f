/*
 * Builds the vault app's main screen and every dialog drawn over it, from state that the caller
 * owns and passes in as MutableState holders and plain values. While loading it shows only a
 * full-screen loader; otherwise a Scaffold holds the top bar, the snackbar host and the vault
 * content. Each dialog below is driven by a flag or a pending item id: setting it shows the
 * dialog, and the dialog's callbacks set it back to false or null. Most callbacks close their
 * dialog before calling the AppViewModel, and the bulk actions also read the shared
 * selectedItemIds set.
 */
package com.bralarix.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bralarix.data.model.VaultItem

@Composable
internal fun BralaRixAppContent(
    showSettings: MutableState<Boolean>,
    viewModel: AppViewModel,
    showHelpTutorial: MutableState<Boolean>,
    showImportTypeDialog: MutableState<Boolean>,
    picturesImporter: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    videosImporter: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    fileImporter: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    showCreateFolderDialog: MutableState<Boolean>,
    itemById: Map<String, VaultItem>,
    availableFolders: List<String>,
    moveFolderItemId: MutableState<String?>,
    exportChoiceItemId: MutableState<String?>,
    exportChoiceFileName: MutableState<String?>,
    shareVerificationItemId: MutableState<String?>,
    shareVerificationFileName: MutableState<String?>,
    deleteVerificationItemId: MutableState<String?>,
    deleteVerificationFileName: MutableState<String?>,
    showBulkExportChoiceDialog: MutableState<Boolean>,
    showBulkMoveFolderDialog: MutableState<Boolean>,
    showBulkShareVerificationDialog: MutableState<Boolean>,
    showBulkDeleteVerificationDialog: MutableState<Boolean>,
    uiState: State<AppUiState>,
    selectionMode: Boolean,
    selectedItemIds: MutableState<Set<String>>,
    allItemsSelected: Boolean,
    displayedVaultItems: List<VaultItem>,
    snackbarHostState: SnackbarHostState,
    vaultSearchQuery: MutableState<String>,
    activeFolderFilter: String,
    vaultFolderFilterName: MutableState<String>,
    activeFilter: VaultFilterOption,
    vaultFilterName: MutableState<String>,
    activeSort: VaultSortOption,
    vaultSortName: MutableState<String>
) {
    // The when chooses only between the loader and the Scaffold; the dialog checks after it sit
    // outside the when, so they are still evaluated while loading.
    when {
        uiState.value.isLoading -> FullScreenLoading()

        else -> Scaffold(
            topBar = {
                BralaRixAppTopBar(
                    selectionMode = selectionMode,
                    selectedItemIds = selectedItemIds,
                    showSettings = showSettings,
                    uiState = uiState,
                    allItemsSelected = allItemsSelected,
                    displayedVaultItems = displayedVaultItems
                )
            },
            snackbarHost = {
                BralaRixAppSnackbarHost(snackbarHostState = snackbarHostState)
            }
        ) { innerPadding ->
            VaultAppContent(
                paddingValues = innerPadding,
                model = viewModel,
                displayedVaultItems = displayedVaultItems,
                vaultSearchQuery = vaultSearchQuery,
                availableFolders = availableFolders,
                activeFolderFilter = activeFolderFilter,
                vaultFolderFilterName = vaultFolderFilterName,
                showCreateFolderDialog = showCreateFolderDialog,
                activeFilter = activeFilter,
                vaultFilterName = vaultFilterName,
                activeSort = activeSort,
                vaultSortName = vaultSortName,
                showImportTypeDialog = showImportTypeDialog,
                shareVerificationItemId = shareVerificationItemId,
                shareVerificationFileName = shareVerificationFileName,
                exportChoiceItemId = exportChoiceItemId,
                exportChoiceFileName = exportChoiceFileName,
                deleteVerificationItemId = deleteVerificationItemId,
                deleteVerificationFileName = deleteVerificationFileName,
                moveFolderItemId = moveFolderItemId,
                selectionMode = selectionMode,
                showBulkShareVerificationDialog = showBulkShareVerificationDialog,
                showBulkMoveFolderDialog = showBulkMoveFolderDialog,
                showBulkExportChoiceDialog = showBulkExportChoiceDialog,
                showBulkDeleteVerificationDialog = showBulkDeleteVerificationDialog,
                uiState = uiState,
                selectedItemIds = selectedItemIds
            )
        }
    }

    // The settings flag is checked together with isUnlocked, so a true flag stays stored while
    // locked and the dialog comes back after unlocking; each setting change goes straight to a
    // view model method.
    if (showSettings.value && uiState.value.isUnlocked) {
        SettingsDialog(
            biometricEnabled = uiState.value.biometricEnabled,
            biometricAvailable = uiState.value.biometricAvailable,
            lockTimeoutSeconds = uiState.value.lockTimeoutSeconds,
            themeMode = uiState.value.themeMode,
            onDismiss = { showSettings.value = false },
            onLockTimeoutChange = viewModel::setLockTimeout,
            onThemeModeChange = viewModel::setThemeMode,
            onBiometricChange = viewModel::setBiometricEnabled,
            onPasscodeChange = viewModel::changePasscode,
            onOpenHelp = { showHelpTutorial.value = true }
        )
    }

    // Help has no unlock check; it is opened from settings through onOpenHelp or from the
    // disclaimer's onDismiss.
    if (showHelpTutorial.value) {
        HelpTutorialDialog(onDismiss = { showHelpTutorial.value = false })
    }

    if (showImportTypeDialog.value && uiState.value.isUnlocked) {
        ImportTypeDialog(
            onDismiss = { showImportTypeDialog.value = false },
            onPictures = {
                showImportTypeDialog.value = false
                viewModel.markExternalActivityFlow()
                picturesImporter.launch(arrayOf("image/*"))
            },
            onVideos = {
                showImportTypeDialog.value = false
                viewModel.markExternalActivityFlow()
                videosImporter.launch(arrayOf("video/*"))
            },
            onFiles = {
                showImportTypeDialog.value = false
                viewModel.markExternalActivityFlow()
                fileImporter.launch(arrayOf("*/*"))
            }
        )
    }

    // Besides its own entry point, this dialog is opened by onCreateNew in both the single and the
    // bulk move dialogs, which close themselves first.
    if (showCreateFolderDialog.value && uiState.value.isUnlocked) {
        CreateFolderDialog(
            onDismiss = { showCreateFolderDialog.value = false },
            onCreate = { folderName ->
                showCreateFolderDialog.value = false
                viewModel.createFolder(folderName)
            }
        )
    }

    // A pending move id is kept untouched while locked; when unlocked it is resolved through
    // itemById, so the dialog can show the item's current folder.
    moveFolderItemId.value?.let { itemId ->
        if (uiState.value.isUnlocked) {
            // onCreateNew clears the move request before opening the create-folder dialog, so the
            // move is not resumed after the folder is made.
            itemById[itemId]?.let { item ->
                MoveToFolderDialog(
                    title = "Move file to folder",
                    currentFolder = item.folderName,
                    folders = availableFolders,
                    onDismiss = { moveFolderItemId.value = null },
                    onCreateNew = {
                        moveFolderItemId.value = null
                        showCreateFolderDialog.value = true
                    },
                    onMove = { target ->
                        moveFolderItemId.value = null
                        viewModel.moveItemToFolder(item.id, target)
                    }
                )
            } ?: run { moveFolderItemId.value = null } // the item is gone, so drop the stale request
        }
    }

    // The disclaimer needs a passcode, an unlocked vault and disclaimerRequired all true; both
    // callbacks acknowledge it, but only onDismiss also opens the help tutorial.
    if (uiState.value.hasPasscode && uiState.value.isUnlocked && uiState.value.disclaimerRequired) {
        FirstUnlockDisclaimerDialog(
            onDismiss = {
                viewModel.acknowledgeDisclaimer()
                showHelpTutorial.value = true
            },
            onAcknowledge = { viewModel.acknowledgeDisclaimer() }
        )
    }

    // Like the move dialog, drawn only while unlocked; the request is kept while locked.
    exportChoiceItemId.value?.takeIf { uiState.value.isUnlocked }?.let {
        // A missing file name is shown as an empty string rather than skipping the dialog, since
        // only the item id decides whether it shows.
        val chosenName = exportChoiceFileName.value ?: ""
        ExportChoiceDialog(
            fileName = chosenName,
            onDismiss = {
                exportChoiceItemId.value = null
                exportChoiceFileName.value = null
            },
            onExport = {
                val itemId = exportChoiceItemId.value
                if (itemId != null) {
                    // The id is first read into a local, so clearing both fields, which closes the
                    // dialog on the next recomposition, does not lose the value passed to
                    // exportItem.
                    exportChoiceItemId.value = null
                    exportChoiceFileName.value = null
                    viewModel.exportItem(itemId, removeFromVaultAfterExport = false)
                }
            },
            onExportAndRemove = {
                val itemId = exportChoiceItemId.value
                if (itemId != null) {
                    // Same order as the plain export: read the id, clear both fields, then export
                    // and remove from the vault.
                    exportChoiceItemId.value = null
                    exportChoiceFileName.value = null
                    viewModel.exportItem(itemId, removeFromVaultAfterExport = true)
                }
            }
        )
    }

    // This dialog has no isUnlocked check; it is drawn whenever a share id is pending.
    shareVerificationItemId.value?.let {
        val chosenName = shareVerificationFileName.value ?: ""
        // Biometric is offered only when it is both enabled and available; for example enabled but
        // unavailable gives false.
        val biometricReady = uiState.value.biometricEnabled && uiState.value.biometricAvailable
        ShareVerificationDialog(
            fileName = chosenName,
            biometricAvailable = biometricReady,
            onDismiss = {
                shareVerificationItemId.value = null
                shareVerificationFileName.value = null
            },
            onPasscodeVerify = { passcode ->
                val itemId = shareVerificationItemId.value
                if (itemId != null) {
                    // Neither verify callback clears the id or name, so the dialog stays after a
                    // verify call; only onDismiss here clears them.
                    viewModel.verifyShareWithPasscode(itemId, passcode)
                }
            },
            onBiometricVerify = {
                val itemId = shareVerificationItemId.value
                if (itemId != null) {
                    // The null check covers the case where the id was cleared after this dialog
                    // was composed but before the click.
                    viewModel.requestBiometricShareVerification(itemId)
                }
            }
        )
    }

    // Works like the share dialog: drawn whenever a delete id is pending, with no isUnlocked
    // check, and cleared here only by onDismiss.
    deleteVerificationItemId.value?.let {
        val chosenName = deleteVerificationFileName.value ?: ""
        val biometricReady = uiState.value.biometricEnabled && uiState.value.biometricAvailable
        DeleteVerificationDialog(
            fileName = chosenName,
            biometricAvailable = biometricReady,
            onDismiss = {
                deleteVerificationItemId.value = null
                deleteVerificationFileName.value = null
            },
            onPasscodeVerify = { passcode ->
                val itemId = deleteVerificationItemId.value
                if (itemId != null) {
                    // The passcode goes to the view model together with the item id read at click
                    // time, not the id captured when the dialog was composed.
                    viewModel.verifyDeleteWithPasscode(itemId, passcode)
                }
            },
            onBiometricVerify = {
                val itemId = deleteVerificationItemId.value
                if (itemId != null) {
                    viewModel.requestBiometricDeleteVerification(itemId)
                }
            }
        )
    }

    // Shown only while unlocked and something is selected. An empty selection hides the dialog but
    // leaves the flag true, so it shows again with the next non-empty selection.
    if (showBulkExportChoiceDialog.value && selectedItemIds.value.isNotEmpty() && uiState.value.isUnlocked) {
        // The count comes from the current selection, so it follows changes to selectedItemIds
        // while the dialog is shown.
        val count = selectedItemIds.value.size
        BulkExportChoiceDialog(
            count = count,
            onDismiss = { showBulkExportChoiceDialog.value = false },
            onExport = {
                showBulkExportChoiceDialog.value = false
                viewModel.exportItems(selectedItemIds.value.toList(), removeFromVaultAfterExport = false)
                selectedItemIds.value = emptySet()
            },
            onExportAndRemove = {
                showBulkExportChoiceDialog.value = false
                viewModel.exportItems(selectedItemIds.value.toList(), removeFromVaultAfterExport = true)
                selectedItemIds.value = emptySet()
            }
        )
    }

    // No current folder is passed for the bulk move; like bulk export, it needs a non-empty
    // selection and an unlocked vault.
    if (showBulkMoveFolderDialog.value && selectedItemIds.value.isNotEmpty() && uiState.value.isUnlocked) {
        // onMove copies the selection into a list for moveItemsToFolder before clearing it, so the
        // move gets the ids that were selected at the click.
        MoveToFolderDialog(
            title = "Move selected files",
            currentFolder = null,
            folders = availableFolders,
            onDismiss = { showBulkMoveFolderDialog.value = false },
            onCreateNew = {
                showBulkMoveFolderDialog.value = false
                showCreateFolderDialog.value = true
            },
            onMove = { target ->
                showBulkMoveFolderDialog.value = false
                viewModel.moveItemsToFolder(selectedItemIds.value.toList(), target)
                selectedItemIds.value = emptySet()
            }
        )
    }

    // Bulk share needs only the flag and a non-empty selection, with no isUnlocked check; its
    // verify callbacks neither close the dialog nor clear the selection.
    if (showBulkShareVerificationDialog.value && selectedItemIds.value.isNotEmpty()) {
        // For example, three selected ids give a count of 3, and all three are sent in the list on
        // each verify call.
        val count = selectedItemIds.value.size
        val biometricReady = uiState.value.biometricEnabled && uiState.value.biometricAvailable
        BulkShareVerificationDialog(
            count = count,
            biometricAvailable = biometricReady,
            onDismiss = { showBulkShareVerificationDialog.value = false },
            onPasscodeVerify = { passcode ->
                viewModel.verifyBulkShareWithPasscode(selectedItemIds.value.toList(), passcode)
            },
            onBiometricVerify = {
                viewModel.requestBiometricBulkShareVerification(selectedItemIds.value.toList())
            }
        )
    }

    // Bulk delete follows the same rules as bulk share: no unlock check, and the flag and
    // selection stay set after a verify call; onDismiss only resets the flag.
    if (showBulkDeleteVerificationDialog.value && selectedItemIds.value.isNotEmpty()) {
        val count = selectedItemIds.value.size
        val biometricReady = uiState.value.biometricEnabled && uiState.value.biometricAvailable
        BulkDeleteVerificationDialog(
            count = count,
            biometricAvailable = biometricReady,
            onDismiss = { showBulkDeleteVerificationDialog.value = false },
            onPasscodeVerify = { passcode ->
                viewModel.verifyBulkDeleteWithPasscode(selectedItemIds.value.toList(), passcode)
            },
            onBiometricVerify = {
                viewModel.requestBiometricBulkDeleteVerification(selectedItemIds.value.toList())
            }
        )
    }
}
