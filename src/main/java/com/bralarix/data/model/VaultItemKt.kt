@file:JvmName("VaultItemKt")

package com.bralarix.data.model

/**
 * Folder assigned when an item is built or decoded without a folder name.
 */
const val DEFAULT_VAULT_FOLDER = "Main"
