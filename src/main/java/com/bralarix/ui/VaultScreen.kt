/*
 * Renders the unlocked vault from state and callbacks supplied by the caller. The only state it
 * holds itself is the three toolbar menu flags and one action-menu flag per row. VaultScreen
 * stacks these parts from top to bottom: the toolbar (hidden while an import runs), the search
 * field, import and export progress, the bulk actions for a selection, and finally either an
 * empty-state message or a keyed list of VaultItemRow. Each image or video row asks for a preview
 * by item id. Thumbnail decodes the returned file path down-sampled to thumbnail size and falls
 * back to a coloured tile that names the file type.
 */
package com.bralarix.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bralarix.data.model.VaultItem

/**
 * The open vault: toolbar, search, progress, bulk actions for a selection and the list of items.
 */
@Composable
internal fun VaultScreen(
    vaultItems: List<VaultItem>,
    totalVaultItemCount: Int,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    availableFolders: List<String>,
    activeFolderFilter: String,
    onFolderFilterChange: (String?) -> Unit,
    onCreateFolder: () -> Unit,
    activeFilter: VaultFilterOption,
    onFilterChange: (VaultFilterOption) -> Unit,
    activeSort: VaultSortOption,
    onSortChange: (VaultSortOption) -> Unit,
    previewPaths: Map<String, String>,
    failedPreviewIds: Set<String>,
    importRunning: Boolean,
    importProgressCurrent: Int,
    importProgressTotal: Int,
    exportRunning: Boolean,
    exportProgressCurrent: Int,
    exportProgressTotal: Int,
    exportRemovingFromVault: Boolean,
    onCancelExport: () -> Unit,
    onImportRequest: () -> Unit,
    onOpenItem: (String) -> Unit,
    onRequestPreview: (String) -> Unit,
    onShareItem: (VaultItem) -> Unit,
    onExportItem: (VaultItem) -> Unit,
    onDeleteItem: (VaultItem) -> Unit,
    onMoveFolderItem: (VaultItem) -> Unit,
    onSelectItem: (String) -> Unit,
    selectionMode: Boolean,
    selectedItemIds: Set<String>,
    onToggleSelection: (String) -> Unit,
    onSelectItemForBulk: (String) -> Unit,
    onClearSelection: () -> Unit,
    onBulkShareRequest: () -> Unit,
    onBulkMoveRequest: () -> Unit,
    onBulkExportRequest: () -> Unit,
    onBulkDeleteRequest: () -> Unit,
) {
    // These flags are remembered here and passed to the menu item builders, which set them to
    // false when a choice is made. remember keeps them across recompositions but not after
    // VaultScreen leaves composition.
    val folderMenuExpanded = remember { mutableStateOf(false) }
    val sortMenuExpanded = remember { mutableStateOf(false) }
    val filterMenuExpanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The toolbar is built once per composition from the shared flags and callbacks. It is
        // then invoked inside AnimatedVisibility with that scope as its receiver.
        val toolbar = VaultScreenAnimatedContent(
            onImportRequested = onImportRequest,
            selectedItemIds = selectedItemIds,
            exportRunning = exportRunning,
            onBulkExportRequested = onBulkExportRequest,
            folderMenuExpanded = folderMenuExpanded,
            activeFolderFilter = activeFolderFilter,
            onFolderFilterChanged = onFolderFilterChange,
            folderNames = availableFolders,
            onCreateFolderRequested = onCreateFolder,
            sortMenuExpanded = sortMenuExpanded,
            activeSort = activeSort,
            onSortChanged = onSortChange,
            filterMenuExpanded = filterMenuExpanded,
            activeFilter = activeFilter,
            onFilterChanged = onFilterChange,
        )
        // The toolbar slides away whenever importRunning is true, so its menus and import button
        // cannot be used during an import.
        AnimatedVisibility(visible = !importRunning, content = { toolbar(this) })
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (importRunning) {
            // The label shows the raw counts, for example "Importing 3 of 12". ProgressRow turns
            // the same counts into a fraction.
            ProgressRow("Importing $importProgressCurrent of $importProgressTotal", importProgressCurrent, importProgressTotal)
        }
        if (exportRunning) {
            // The verb changes with exportRemovingFromVault, so the user can see that the exported
            // items will also leave the vault.
            val verb = if (exportRemovingFromVault) "Exporting and removing" else "Exporting"
            ProgressRow("$verb $exportProgressCurrent of $exportProgressTotal", exportProgressCurrent, exportProgressTotal)
            // Cancel is offered only while an export runs. onCancelExport decides what stops.
            TextButton(onClick = onCancelExport) { Text("Cancel export") }
        }
        // These bulk buttons only call back. Confirmation and the actual work belong to the
        // caller.
        if (selectionMode) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onBulkShareRequest) { Text("Share") }
                TextButton(onClick = onBulkMoveRequest) { Text("Move") }
                TextButton(onClick = onBulkDeleteRequest) { Text("Delete") }
                TextButton(onClick = onClearSelection) { Text("Done") }
            }
        }
        when {
            // Order matters here. An empty vault is checked before an empty filtered list, so with
            // zero items the import hint shows even though vaultItems is empty too.
            totalVaultItemCount == 0 -> Text("The vault is empty. Tap IMPORT to add pictures, videos or files.")
            vaultItems.isEmpty() -> Text("No files match the search or filters.")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by item id keeps each row's remembered menu flag and its preview
                // effect attached to the right item when search, filters or sorting reorder the
                // list.
                items(vaultItems, key = { it.id }) { item ->
                    VaultItemRow(
                        item = item,
                        previewPath = previewPaths[item.id],
                        previewFailed = item.id in failedPreviewIds,
                        selectionMode = selectionMode,
                        selected = item.id in selectedItemIds,
                        onRequestPreview = onRequestPreview,
                        onOpen = { onOpenItem(item.id) },
                        onShare = { onShareItem(item) },
                        onExport = { onExportItem(item) },
                        onMove = { onMoveFolderItem(item) },
                        onDelete = { onDeleteItem(item) },
                        onSelect = { onSelectItem(item.id) },
                        onToggle = { onToggleSelection(item.id) },
                        onSelectForBulk = { onSelectItemForBulk(item.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ProgressRow(label: String, current: Int, total: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label)
        // Progress is passed as a lambda. A total of 0 yields 0 rather than a division by zero,
        // and 3 of 12 gives 0.25.
        LinearProgressIndicator(
            progress = { if (total > 0) current.toFloat() / total else 0f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** One item: tap opens (toggles in selection mode), long-press selects, the menu acts on it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VaultItemRow(
    item: VaultItem,
    previewPath: String?,
    previewFailed: Boolean,
    selectionMode: Boolean,
    selected: Boolean,
    onRequestPreview: (String) -> Unit,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onExport: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit,
    onToggle: () -> Unit,
    onSelectForBulk: () -> Unit,
) {
    // Only image and video MIME prefixes count as media. Any other type never requests a preview
    // and always gets the tile.
    val isMedia = item.mimeType.startsWith("image/") || item.mimeType.startsWith("video/")
    if (isMedia) {
        // Keyed on item.id, the request fires when the row enters composition. In the lazy list it
        // fires again each time the row is composed anew, for example after scrolling back into
        // view.
        LaunchedEffect(item.id) { onRequestPreview(item.id) }
    }
    val menuExpanded = remember { mutableStateOf(false) }
    // In selection mode a tap toggles the item instead of opening it. A long press always calls
    // onSelect, whether or not selection mode is on.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = if (selectionMode) onToggle else onOpen, onLongClick = onSelect)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (selectionMode) {
            // The checkbox ignores the new value it is given and just toggles, so the row click
            // and the checkbox share one path.
            Checkbox(checked = selected, onCheckedChange = { onToggle() })
        }
        // A preview path is dropped for non-media items or once a preview has failed, which makes
        // Thumbnail draw the type tile instead.
        Thumbnail(item, if (isMedia && !previewFailed) previewPath else null)
        Column(modifier = Modifier.weight(1f)) {
            Text(item.originalName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Folder and human-readable size share one small line under the name, which is cut to
            // one line with an ellipsis.
            Text(
                "${item.folderName} · ${formatSize(item.sizeBytes)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box {
            // The accessibility description names the item, so each row's "..." button can be told
            // apart by screen readers.
            OutlinedButton(
                onClick = { menuExpanded.value = true },
                shape = IndustrialControlShape,
                modifier = Modifier.semantics { contentDescription = "Actions for ${item.originalName}" },
            ) { Text("...") }
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                // Each label is paired with this row's callback, and every click closes the menu
                // before the action runs. "Select" calls onSelectForBulk, which is a different
                // callback from the long-press onSelect.
                listOf(
                    "Open" to onOpen,
                    "Share" to onShare,
                    "Export" to onExport,
                    "Move to folder" to onMove,
                    "Delete permanently" to onDelete,
                    "Select" to onSelectForBulk,
                ).forEach { (label, action) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            menuExpanded.value = false
                            action()
                        },
                    )
                }
            }
        }
    }
}

/** The decrypted preview when there is one; otherwise a coloured tile naming the kind of file. */
@Composable
private fun Thumbnail(item: VaultItem, previewPath: String?) {
    // The decode is remembered per path, so it runs again only when the path changes. A null path
    // gives a null bitmap.
    val bitmap = remember(previewPath) {
        previewPath?.let { path ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // The sample doubles while a further halving would still leave both sides at least
            // THUMBNAIL_PX. For a 1000x800 image, the size at sample 2 is 500x400 and at sample 4
            // is 250x200. At sample 8 the width would be 125, which is below 128, so the loop
            // stops at 4 and decodes about 250x200. If the bounds could not be read, the loop does
            // not run and the sample stays 1.
            while (bounds.outWidth / (sample * 2) >= THUMBNAIL_PX && bounds.outHeight / (sample * 2) >= THUMBNAIL_PX) sample *= 2
            // BitmapFactory returns null for data it cannot decode. That leaves the bitmap null,
            // so the tile is shown.
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }
    }
    if (bitmap != null) {
        // Crop fills the 48 dp square, so non-square previews are trimmed rather than letterboxed.
        Image(
            bitmap = bitmap,
            contentDescription = "Preview of ${item.originalName}",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp),
        )
    } else {
        // The tile label and its fixed colour come from the MIME prefix alone. Anything that is
        // not an image or a video is shown as FILE.
        val (label, color) = when {
            item.mimeType.startsWith("image/") -> "IMG" to Color(0xFF2E7D32)
            item.mimeType.startsWith("video/") -> "VID" to Color(0xFF1565C0)
            else -> "FILE" to Color(0xFF6D4C41)
        }
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(color)
                .semantics { contentDescription = "No preview for ${item.originalName}" },
            contentAlignment = Alignment.Center,
        ) { Text(label, color = Color.White) }
    }
}

/**
 * This is a pixel target for choosing inSampleSize, not the display size. The image is still drawn
 * at 48 dp.
 */
private const val THUMBNAIL_PX = 128

/**
 * Uses binary units: 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". format
 * follows the default locale, so the decimal mark may be a comma.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
