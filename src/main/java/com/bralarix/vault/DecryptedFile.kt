/*
 * Bundles a File with its MIME type and a name meant for display.
 */
package com.bralarix.vault

import java.io.File

data class DecryptedFile(
    val file: File,
    val mimeType: String,
    val displayName: String
)
