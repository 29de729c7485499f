package com.bralarix.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.bralarix.data.model.VaultItem
import com.bralarix.data.storage.AppThemeMode

/**
 * The root of the UI: owns every piece of dialog, selection and filter state, the pickers and the
 * consent launchers, turns the view model's events into UI work and applies the theme mode.
 */
@Composable
fun BralaRixApp(viewModel: AppViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    val showSettings = remember { mutableStateOf(false) }
    val showHelpTutorial = remember { mutableStateOf(false) }
    val showImportTypeDialog = remember { mutableStateOf(false) }
    val showCreateFolderDialog = remember { mutableStateOf(false) }
    val moveFolderItemId = remember { mutableStateOf<String?>(null) }
    val exportChoiceItemId = remember { mutableStateOf<String?>(null) }
    val exportChoiceFileName = remember { mutableStateOf<String?>(null) }
    val shareVerificationItemId = remember { mutableStateOf<String?>(null) }
    val shareVerificationFileName = remember { mutableStateOf<String?>(null) }
    val deleteVerificationItemId = remember { mutableStateOf<String?>(null) }
    val deleteVerificationFileName = remember { mutableStateOf<String?>(null) }
    val pendingPermanentDeleteItemId = remember { mutableStateOf<String?>(null) }
    val showBulkExportChoiceDialog = remember { mutableStateOf(false) }
    val showBulkMoveFolderDialog = remember { mutableStateOf(false) }
    val showBulkShareVerificationDialog = remember { mutableStateOf(false) }
    val showBulkDeleteVerificationDialog = remember { mutableStateOf(false) }
    val selectedItemIds = remember { mutableStateOf(emptySet<String>()) }
    val vaultSearchQuery = remember { mutableStateOf("") }
    val vaultFolderFilterName = remember { mutableStateOf(ALL_FOLDERS_FILTER) }
    val vaultFilterName = remember { mutableStateOf(VaultFilterOption.ALL.name) }
    val vaultSortName = remember { mutableStateOf(VaultSortOption.NEWEST.name) }

    val importer = ActivityResultContracts.OpenMultipleDocuments()
    val picturesImporter = rememberLauncherForActivityResult(importer) { viewModel.queueOrImport(it) }
    val videosImporter = rememberLauncherForActivityResult(importer) { viewModel.queueOrImport(it) }
    val fileImporter = rememberLauncherForActivityResult(importer) { viewModel.queueOrImport(it) }
    val consent = ActivityResultContracts.StartIntentSenderForResult()
    val permanentDeleteConsentLauncher = rememberLauncherForActivityResult(consent) { result ->
        val itemId = pendingPermanentDeleteItemId.value
        pendingPermanentDeleteItemId.value = null
        if (itemId != null) {
            viewModel.onPermanentDeleteConsentResult(itemId, granted = result.resultCode == Activity.RESULT_OK)
        }
    }
    val permanentBulkDeleteConsentLauncher = rememberLauncherForActivityResult(consent) { result ->
        viewModel.onPermanentBulkDeleteConsentResult(granted = result.resultCode == Activity.RESULT_OK)
    }

    LaunchedEffect(viewModel) {
        viewModel.events.collect(
            BralaRixAppEventCollector(
                snackbarHostState = snackbarHostState,
                scope = scope,
                context = context,
                viewModel = viewModel,
                shareVerificationItemIdState = shareVerificationItemId,
                shareVerificationFileNameState = shareVerificationFileName,
                showBulkShareVerificationDialogState = showBulkShareVerificationDialog,
                selectedItemIdsState = selectedItemIds,
                pendingPermanentDeleteItemIdState = pendingPermanentDeleteItemId,
                permanentDeleteConsentLauncher = permanentDeleteConsentLauncher,
                permanentBulkDeleteConsentLauncher = permanentBulkDeleteConsentLauncher
            )
        )
    }

    val vaultItems = uiState.value.vaultItems
    val itemById = remember(vaultItems) { vaultItems.associateBy { it.id } }
    // Items that left the vault drop out of the selection, and their open dialogs close.
    LaunchedEffect(itemById) {
        val keptIds = selectedItemIds.value.filterTo(mutableSetOf()) { it in itemById }
        if (keptIds.isEmpty() && selectedItemIds.value.isNotEmpty()) showBulkDeleteVerificationDialog.value = false
        selectedItemIds.value = keptIds
        listOf(
            deleteVerificationItemId to deleteVerificationFileName,
            shareVerificationItemId to shareVerificationFileName,
            exportChoiceItemId to exportChoiceFileName,
        ).forEach { (itemId, fileName) ->
            if (itemId.value?.let { it !in itemById } == true) {
                itemId.value = null
                fileName.value = null
            }
        }
    }
    val activeFilter = VaultFilterOption.entries.firstOrNull { it.name == vaultFilterName.value } ?: VaultFilterOption.ALL
    val activeSort = VaultSortOption.entries.firstOrNull { it.name == vaultSortName.value } ?: VaultSortOption.NEWEST
    val displayedVaultItems = remember(vaultItems, vaultSearchQuery.value, vaultFolderFilterName.value, activeFilter, activeSort) {
        displayedItems(vaultItems, vaultSearchQuery.value, vaultFolderFilterName.value, activeFilter, activeSort)
    }
    val selectionMode = selectedItemIds.value.isNotEmpty()
    val allItemsSelected = displayedVaultItems.isNotEmpty() &&
        displayedVaultItems.all { it.id in selectedItemIds.value }

    val darkTheme = when (uiState.value.themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            BralaRixAppContent(
                showSettings = showSettings,
                viewModel = viewModel,
                showHelpTutorial = showHelpTutorial,
                showImportTypeDialog = showImportTypeDialog,
                picturesImporter = picturesImporter,
                videosImporter = videosImporter,
                fileImporter = fileImporter,
                showCreateFolderDialog = showCreateFolderDialog,
                itemById = itemById,
                availableFolders = uiState.value.folderNames,
                moveFolderItemId = moveFolderItemId,
                exportChoiceItemId = exportChoiceItemId,
                exportChoiceFileName = exportChoiceFileName,
                shareVerificationItemId = shareVerificationItemId,
                shareVerificationFileName = shareVerificationFileName,
                deleteVerificationItemId = deleteVerificationItemId,
                deleteVerificationFileName = deleteVerificationFileName,
                showBulkExportChoiceDialog = showBulkExportChoiceDialog,
                showBulkMoveFolderDialog = showBulkMoveFolderDialog,
                showBulkShareVerificationDialog = showBulkShareVerificationDialog,
                showBulkDeleteVerificationDialog = showBulkDeleteVerificationDialog,
                uiState = uiState,
                selectionMode = selectionMode,
                selectedItemIds = selectedItemIds,
                allItemsSelected = allItemsSelected,
                displayedVaultItems = displayedVaultItems,
                snackbarHostState = snackbarHostState,
                vaultSearchQuery = vaultSearchQuery,
                activeFolderFilter = vaultFolderFilterName.value,
                vaultFolderFilterName = vaultFolderFilterName,
                activeFilter = activeFilter,
                vaultFilterName = vaultFilterName,
                activeSort = activeSort,
                vaultSortName = vaultSortName
            )
        }
    }
}

/**
 * The vault list as shown: search on the name, then the folder, the type filter and the sort.
 */
internal fun displayedItems(
    items: List<VaultItem>,
    query: String,
    folder: String,
    filter: VaultFilterOption,
    sort: VaultSortOption
): List<VaultItem> {
    val needle = query.trim()
    val shown = items.filter { item ->
        val isPhoto = item.mimeType.startsWith("image/")
        val isVideo = item.mimeType.startsWith("video/")
        (needle.isEmpty() || item.originalName.contains(needle, ignoreCase = true)) &&
            (folder == ALL_FOLDERS_FILTER || item.folderName.equals(folder, ignoreCase = true)) &&
            when (filter) {
                VaultFilterOption.ALL -> true
                VaultFilterOption.PHOTOS -> isPhoto
                VaultFilterOption.VIDEOS -> isVideo
                VaultFilterOption.FILES -> !isPhoto && !isVideo
            }
    }
    return when (sort) {
        VaultSortOption.NEWEST -> shown.sortedByDescending { it.createdAtEpochMs }
        VaultSortOption.OLDEST -> shown.sortedBy { it.createdAtEpochMs }
        VaultSortOption.NAME_AZ -> shown.sortedBy { it.originalName.lowercase() }
        VaultSortOption.SIZE_LARGEST -> shown.sortedByDescending { it.sizeBytes }
    }
}
