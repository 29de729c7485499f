package com.bralarix.vault

import android.net.Uri

/**
 * Result of an export, with the target URI when one is known.
 */
data class ExportResult(
    val exported: Boolean,
    val targetUri: Uri? = null
)
