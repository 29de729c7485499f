/*
 * Enumerates four sort choices; SIZE_LARGEST carries the shorter label Size.
 */
package com.bralarix.ui

enum class VaultSortOption(
    val label: String
) {
    NEWEST("Newest"),
    OLDEST("Oldest"),
    NAME_AZ("Name A-Z"),
    SIZE_LARGEST("Size")
}
