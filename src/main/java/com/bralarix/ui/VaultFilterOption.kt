/*
 * Enumerates four filter choices, each holding the label text it shows.
 */
package com.bralarix.ui

enum class VaultFilterOption(
    val label: String
) {
    ALL("All"),
    PHOTOS("Photos"),
    VIDEOS("Videos"),
    FILES("Files")
}
