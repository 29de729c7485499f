package com.bralarix.ui

/**
 * A selectable auto-lock timeout option: its display label and its
 * duration in seconds.
 */
data class LockTimeoutOption(val label: String, val seconds: Int)
