/*
 * Describes one stored vault entry as a kotlinx-serializable record, placed in
 * DEFAULT_VAULT_FOLDER unless another folder is given.
 */
@file:JvmName("VaultItemKt")

package com.bralarix.data.model

import kotlinx.serialization.Serializable

const val DEFAULT_VAULT_FOLDER = "Main"

/**
 * Optional fields have defaults, so records without source or copy data still build with null
 * sources and no copies.
 */
@Serializable
data class VaultItem(
    val id: String,
    val originalName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val encryptedFileName: String,
    val createdAtEpochMs: Long,
    val folderName: String = DEFAULT_VAULT_FOLDER,
    val sourceUri: String? = null,
    val sourceRelativePath: String? = null,
    val deviceCopyUris: List<String> = emptyList(),
)
