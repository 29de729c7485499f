/*
 * Refines a wrapped name ordering: only when it reports a tie are the names compared again in
 * lowercase.
 */
package com.bralarix.vault

/** Stable case-insensitive ordering for remaining names. */
private class VaultRepositoryFolderNameCaseInsensitiveComparator(
    private val previousComparator: Comparator<String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        var result = previousComparator.compare(a, b)
        if (result == 0) {
            val aLower = a.lowercase()
            val bLower = b.lowercase()
            // "Docs" and "docs" still tie here.
            result = compareValues(aLower, bLower)
        }
        return result
    }
}
