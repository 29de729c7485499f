/*
 * Lays out the vault toolbar as a column of three rows: import and export buttons, then folder and
 * sort dropdowns side by side, then a full-width filter dropdown. Every value and callback arrives
 * through the constructor, so the only state the content touches is held in the caller's
 * MutableState flags. Each dropdown follows the same cycle: its anchor button sets its flag true,
 * DropdownMenu reads that flag as expanded, and dismissal sets it false. Button labels come from
 * FolderFilterLabel, SortLabel and FilterLabel, and menu entries come from the matching item
 * builders, each of which receives the same flag.
 */
package com.bralarix.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Toolbar content for an AnimatedVisibility block, written as a class whose composable invoke takes
 * the AnimatedVisibilityScope; the block's content lambda calls it. The three MutableState menu
 * flags belong to the caller; this class only opens or closes them, so their state outlives
 * recomposition of this content.
 */
internal class VaultScreenAnimatedContent(
    private val onImportRequested: () -> Unit,
    private val selectedItemIds: Set<String>,
    private val exportRunning: Boolean,
    private val onBulkExportRequested: () -> Unit,
    private val folderMenuExpanded: MutableState<Boolean>,
    private val activeFolderFilter: String,
    private val onFolderFilterChanged: (String) -> Unit,
    private val folderNames: List<String>,
    private val onCreateFolderRequested: () -> Unit,
    private val sortMenuExpanded: MutableState<Boolean>,
    private val activeSort: VaultSortOption,
    private val onSortChanged: (VaultSortOption) -> Unit,
    private val filterMenuExpanded: MutableState<Boolean>,
    private val activeFilter: VaultFilterOption,
    private val onFilterChanged: (VaultFilterOption) -> Unit
) {
    /**
     * The expanded flags are read here during composition, so a click or dismissal that writes a
     * flag triggers recomposition and opens or closes the matching menu.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both buttons in this row take weight 1f, so they split the width left after the 8 dp
            // gap equally; on a 328 dp row, for example, each button gets 160 dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = onImportRequested,
                    modifier = Modifier.weight(1f),
                    shape = IndustrialControlShape,
                ) {
                    Text(text = "IMPORT")
                }
                // Export is only possible with a selection and no export already in progress
                OutlinedButton(
                    onClick = onBulkExportRequested,
                    modifier = Modifier.weight(1f),
                    enabled = selectedItemIds.isNotEmpty() && !exportRunning,
                    shape = IndustrialControlShape,
                ) {
                    Text(text = "EXPORT")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Wrapping the button and its menu in one Box makes the DropdownMenu anchor to
                // this half-width button rather than to the whole row.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { folderMenuExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = IndustrialControlShape,
                    ) {
                        FolderFilterLabel(folderName = activeFolderFilter)
                    }
                    // Dismissal, such as a tap outside the menu, only clears the flag and leaves
                    // the folder filter unchanged. The filter changes through
                    // onFolderFilterChanged, which goes to the item builder along with the flag
                    // and the folder names to list.
                    DropdownMenu(
                        expanded = folderMenuExpanded.value,
                        onDismissRequest = { folderMenuExpanded.value = false },
                        content = FolderMenuItems(
                            onFolderFilterChanged = onFolderFilterChanged,
                            folderMenuExpanded = folderMenuExpanded,
                            folderNameList = folderNames,
                            onCreateFolderRequested = onCreateFolderRequested,
                        ),
                    )
                }

                // The sort column mirrors the folder column, but its item builder gets only the
                // callback and the flag, with no list of entries from the caller.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { sortMenuExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = IndustrialControlShape,
                    ) {
                        SortLabel(sortOption = activeSort)
                    }
                    DropdownMenu(
                        expanded = sortMenuExpanded.value,
                        onDismissRequest = { sortMenuExpanded.value = false },
                        content = SortMenuItems(
                            onSortChanged = onSortChanged,
                            sortMenuExpanded = sortMenuExpanded,
                        ),
                    )
                }
            }

            // The filter control sits alone in a full-width Box, so its menu anchors under a
            // button that spans the whole toolbar.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { filterMenuExpanded.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = IndustrialControlShape,
                ) {
                    FilterLabel(filterOption = activeFilter)
                }
                // As with the other menus, onDismissRequest resets only the flag; a new filter is
                // reported through onFilterChanged inside FilterMenuItems.
                DropdownMenu(
                    expanded = filterMenuExpanded.value,
                    onDismissRequest = { filterMenuExpanded.value = false },
                    content = FilterMenuItems(
                        onFilterChanged = onFilterChanged,
                        filterMenuExpanded = filterMenuExpanded,
                    ),
                )
            }
        }
    }
}
