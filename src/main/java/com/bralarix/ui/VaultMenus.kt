/*
 * Builds the labels and dropdown item lists for the vault's folder, sort and filter menus. Each
 * builder returns a composable lambda for use as a DropdownMenu's content. Every item goes through
 * MenuItem, which sets the caller's shared expanded state to false before it runs the pick
 * callback, so that shared MutableState is what closes the menu. The folder menu lists the
 * ALL_FOLDERS_FILTER sentinel first, and FolderFilterLabel turns that same sentinel back into
 * readable text.
 */
package com.bralarix.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Folder filter value that shows every folder. */
internal const val ALL_FOLDERS_FILTER = "__all_folders__"

@Composable
internal fun FolderFilterLabel(folderName: String) {
    // The folder name is compared with the sentinel, so the label reads "All folders" only when no
    // single folder is chosen.
    Text(if (folderName == ALL_FOLDERS_FILTER) "All folders" else "Folder: $folderName")
}

@Composable
internal fun SortLabel(sortOption: VaultSortOption) {
    Text("Sort: ${sortOption.label}")
}

@Composable
internal fun FilterLabel(filterOption: VaultFilterOption) {
    Text("Show: ${filterOption.label}")
}

/**
 * DropdownMenu content builders. Each returns the menu's composable content; a pick closes the
 * menu through the shared expanded state.
 */
internal fun FolderMenuItems(
    onFolderFilterChanged: (String) -> Unit,
    folderMenuExpanded: MutableState<Boolean>,
    folderNameList: List<String>,
    onCreateFolderRequested: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    (listOf(ALL_FOLDERS_FILTER) + folderNameList).forEach { folder ->
        MenuItem(if (folder == ALL_FOLDERS_FILTER) "All folders" else folder, folderMenuExpanded) { onFolderFilterChanged(folder) }
    }
    HorizontalDivider()
    MenuItem("New folder", folderMenuExpanded, onCreateFolderRequested)
}

/**
 * There is one item per enum entry, in declaration order. Adding an entry to VaultSortOption or
 * VaultFilterOption puts it in its menu with no change here.
 */
internal fun SortMenuItems(
    onSortChanged: (VaultSortOption) -> Unit,
    sortMenuExpanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    VaultSortOption.entries.forEach { option -> MenuItem(option.label, sortMenuExpanded) { onSortChanged(option) } }
}

internal fun FilterMenuItems(
    onFilterChanged: (VaultFilterOption) -> Unit,
    filterMenuExpanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    VaultFilterOption.entries.forEach { option -> MenuItem(option.label, filterMenuExpanded) { onFilterChanged(option) } }
}

@Composable
private fun MenuItem(label: String, expanded: MutableState<Boolean>, onPick: () -> Unit) {
    // The menu is marked closed before onPick runs, so the flag is already false by the time the
    // callback acts.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = {
            expanded.value = false
            onPick()
        },
    )
}
