/*
 * Swapping the arguments to compareValues gives descending creation time; equal timestamps compare
 * as 0.
 */
package com.bralarix.vault

import com.bralarix.data.model.VaultItem

/** Sort newest first. */
private class VaultRepositoryInitializeCreatedAtComparator : Comparator<VaultItem> {
    override fun compare(a: VaultItem, b: VaultItem): Int = compareValues(b.createdAtEpochMs, a.createdAtEpochMs)
}
