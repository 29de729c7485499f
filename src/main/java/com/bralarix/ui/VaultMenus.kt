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

/** Folder menu content: all folders, each folder, then a new folder; a pick closes the menu. */
internal class FolderMenuItems(
    private val onFolderFilterChanged: (String) -> Unit,
    private val folderMenuExpanded: MutableState<Boolean>,
    private val folderNameList: List<String>,
    private val onCreateFolderRequested: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        (listOf(ALL_FOLDERS_FILTER) + folderNameList).forEach { folder ->
            DropdownMenuItem(
                text = { Text(if (folder == ALL_FOLDERS_FILTER) "All folders" else folder) },
                onClick = {
                    folderMenuExpanded.value = false
                    onFolderFilterChanged(folder)
                },
            )
        }
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("New folder") },
            onClick = {
                folderMenuExpanded.value = false
                onCreateFolderRequested()
            },
        )
    }
}

internal class SortMenuItems(
    private val onSortChanged: (VaultSortOption) -> Unit,
    private val sortMenuExpanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        VaultSortOption.entries.forEach { option ->
            DropdownMenuItem(
                text = { Text(option.label) },
                onClick = {
                    sortMenuExpanded.value = false
                    onSortChanged(option)
                },
            )
        }
    }
}

internal class FilterMenuItems(
    private val onFilterChanged: (VaultFilterOption) -> Unit,
    private val filterMenuExpanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        VaultFilterOption.entries.forEach { option ->
            DropdownMenuItem(
                text = { Text(option.label) },
                onClick = {
                    filterMenuExpanded.value = false
                    onFilterChanged(option)
                },
            )
        }
    }
}
