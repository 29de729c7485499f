/*
 * Puts "Main", in any case, first; false sorts before true, and other names tie.
 */
package com.bralarix.vault

/** "Main" sorts first. */
private class VaultRepositoryFolderNameMainFirstComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(!a.equals("Main", ignoreCase = true), !b.equals("Main", ignoreCase = true))
}
