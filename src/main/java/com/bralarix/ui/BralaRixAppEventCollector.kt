/*
 * Turns each AppEvent from the view model into a UI side effect: a snackbar, a view or share
 * intent, a biometric prompt or a system delete-consent dialog. The collector holds Compose state
 * holders and activity-result launchers from the screen and writes to them, so dialogs and
 * selections follow what happened. Every external-activity launch is preceded by
 * viewModel.markExternalActivityFlow and, if it throws, followed by cancelExternalActivityFlow.
 * Biometric events need the context to yield a FragmentActivity; otherwise only a snackbar
 * appears.
 */
package com.bralarix.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each constructor argument is an existing holder or launcher; the collector only writes to the
 * state holders and never creates new ones.
 */
internal class BralaRixAppEventCollector(
    private val snackbarHostState: SnackbarHostState,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: AppViewModel,
    private val shareVerificationItemIdState: MutableState<String?>,
    private val shareVerificationFileNameState: MutableState<String?>,
    private val showBulkShareVerificationDialogState: MutableState<Boolean>,
    private val selectedItemIdsState: MutableState<Set<String>>,
    private val pendingPermanentDeleteItemIdState: MutableState<String?>,
    private val permanentDeleteConsentLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val permanentBulkDeleteConsentLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : FlowCollector<AppEvent> {
    /**
     * Events are handled one at a time in the caller's collect; because showSnackbar suspends, a
     * later event is not handled until the current snackbar goes away.
     */
    override suspend fun emit(value: AppEvent) {
        when (value) {
            is AppEvent.ShowMessage -> {
                // showSnackbar suspends until the snackbar is dismissed or times out.
                snackbarHostState.showSnackbar(value.text)
            }

            is AppEvent.OpenFile -> {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(value.uri, value.mimeType)
                    // The read grant lets the receiving app open the content URI without holding a
                    // permission of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The mark is made before startActivity and undone in onFailure, so a launch that
                // throws leaves no pending external flow in the view model.
                runCatching {
                    viewModel.markExternalActivityFlow()
                    context.startActivity(intent)
                }.onFailure { throwable ->
                    viewModel.cancelExternalActivityFlow()
                    // ActivityNotFoundException means no installed app handles the URI and type;
                    // any other throwable gets the generic message.
                    if (throwable is ActivityNotFoundException) {
                        snackbarHostState.showSnackbar("No app found to open this file type.")
                    } else {
                        snackbarHostState.showSnackbar("Unable to open file.")
                    }
                }
            }

            is AppEvent.ShareFile -> {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = value.mimeType
                    putExtra(Intent.EXTRA_STREAM, value.uri)
                    putExtra(Intent.EXTRA_TITLE, value.fileName)
                    // The URI is also put in clipData, since the read-grant flag applies to data
                    // and ClipData URIs, not to EXTRA_STREAM alone.
                    clipData = ClipData.newUri(context.contentResolver, value.fileName, value.uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // A chooser is always shown, even when one app could handle the share.
                val chooser = Intent.createChooser(shareIntent, "Share file")
                runCatching {
                    // These fields are cleared inside runCatching before startActivity, so they
                    // are already null even when the launch fails.
                    shareVerificationItemIdState.value = null
                    shareVerificationFileNameState.value = null
                    viewModel.markExternalActivityFlow()
                    context.startActivity(chooser)
                }.onFailure { throwable ->
                    viewModel.cancelExternalActivityFlow()
                    if (throwable is ActivityNotFoundException) {
                        snackbarHostState.showSnackbar("No app found to share this file.")
                    } else {
                        snackbarHostState.showSnackbar("Unable to share file.")
                    }
                }
            }

            is AppEvent.ShareMultipleFiles -> {
                // Copied into an ArrayList because putParcelableArrayListExtra requires that type.
                val uris = ArrayList(value.uris)
                // Empty input shows a message and returns from emit without marking an external
                // flow.
                if (uris.isEmpty()) {
                    snackbarHostState.showSnackbar("No files available to share.")
                    return
                }
                // One URI uses ACTION_SEND with a single stream; for example three URIs use
                // ACTION_SEND_MULTIPLE with all three in the stream list.
                val shareIntent = if (uris.size == 1) {
                    Intent(Intent.ACTION_SEND).apply {
                        type = value.mimeType
                        putExtra(Intent.EXTRA_STREAM, uris.first())
                        // Reading a single URI from clipData needs the same read grant as the
                        // multi-file branch.
                        clipData = ClipData.newUri(context.contentResolver, "Shared file", uris.first())
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                } else {
                    Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                        type = value.mimeType
                        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // clipData starts with the first URI and the drop(1) loop adds the rest,
                        // so [a, b, c] becomes items a, b, c in order.
                        clipData = ClipData.newUri(context.contentResolver, "Shared files", uris.first()).apply {
                            uris.drop(1).forEach { uri ->
                                addItem(ClipData.Item(uri))
                            }
                        }
                    }
                }
                // The chooser title follows the same one-versus-many split as the intent above.
                val chooser = Intent.createChooser(
                    shareIntent,
                    if (uris.size == 1) "Share file" else "Share files"
                )
                runCatching {
                    viewModel.markExternalActivityFlow()
                    context.startActivity(chooser)
                    // The dialog is closed and the selection cleared only after startActivity
                    // returns; if it throws, both stay as they were so the user can retry.
                    showBulkShareVerificationDialogState.value = false
                    selectedItemIdsState.value = emptySet()
                }.onFailure { throwable ->
                    viewModel.cancelExternalActivityFlow()
                    if (throwable is ActivityNotFoundException) {
                        snackbarHostState.showSnackbar("No app found to share these files.")
                    } else {
                        snackbarHostState.showSnackbar("Unable to share selected files.")
                    }
                }
            }

            AppEvent.RequestBiometricPrompt -> {
                // The safe cast gives null when the result is not a FragmentActivity, which the
                // biometric prompt requires.
                val fragmentActivity = context.findActivity() as? FragmentActivity
                if (fragmentActivity == null) {
                    snackbarHostState.showSnackbar("Biometric prompt unavailable in this context.")
                } else {
                    // Only onSuccess unlocks; onError just dismisses whatever snackbar is showing
                    // and leaves the vault locked.
                    showBiometricPrompt(
                        activity = fragmentActivity,
                        title = "Unlock Security Folder",
                        subtitle = "Authenticate to unlock your vault",
                        onSuccess = { viewModel.unlockWithBiometricSuccess() },
                        // On error just dismiss whatever snackbar is currently shown
                        onError = { snackbarHostState.currentSnackbarData?.dismiss() }
                    )
                }
            }

            is AppEvent.RequestBiometricShareVerification -> {
                // Same FragmentActivity check as the unlock prompt.
                val fragmentActivity = context.findActivity() as? FragmentActivity
                if (fragmentActivity == null) {
                    snackbarHostState.showSnackbar("Biometric prompt unavailable in this context.")
                } else {
                    // value.itemId is captured by the success lambda, so the id reported is the
                    // one from this event.
                    showBiometricPrompt(
                        activity = fragmentActivity,
                        title = "Confirm share",
                        subtitle = "Authenticate to share this file",
                        onSuccess = { viewModel.onBiometricShareVerified(value.itemId) },
                        onError = { snackbarHostState.currentSnackbarData?.dismiss() }
                    )
                }
            }

            is AppEvent.RequestBiometricBulkShareVerification -> {
                val fragmentActivity = context.findActivity() as? FragmentActivity
                if (fragmentActivity == null) {
                    snackbarHostState.showSnackbar("Biometric prompt unavailable in this context.")
                } else {
                    // The whole itemIds collection from the event is passed on success, unchanged.
                    showBiometricPrompt(
                        activity = fragmentActivity,
                        title = "Confirm share",
                        subtitle = "Authenticate to share selected files",
                        onSuccess = { viewModel.onBiometricBulkShareVerified(value.itemIds) },
                        onError = { snackbarHostState.currentSnackbarData?.dismiss() }
                    )
                }
            }

            is AppEvent.RequestBiometricDeleteVerification -> {
                val fragmentActivity = context.findActivity() as? FragmentActivity
                if (fragmentActivity == null) {
                    snackbarHostState.showSnackbar("Biometric prompt unavailable in this context.")
                } else {
                    // Cancelling or failing the prompt triggers no delete, because only onSuccess
                    // calls the view model.
                    showBiometricPrompt(
                        activity = fragmentActivity,
                        title = "Confirm permanent delete",
                        subtitle = "Authenticate to permanently delete this file",
                        onSuccess = { viewModel.onBiometricDeleteVerified(value.itemId) },
                        onError = { snackbarHostState.currentSnackbarData?.dismiss() }
                    )
                }
            }

            is AppEvent.RequestBiometricBulkDeleteVerification -> {
                val fragmentActivity = context.findActivity() as? FragmentActivity
                if (fragmentActivity == null) {
                    snackbarHostState.showSnackbar("Biometric prompt unavailable in this context.")
                } else {
                    // As with single delete, only a successful authentication reaches
                    // onBiometricBulkDeleteVerified.
                    showBiometricPrompt(
                        activity = fragmentActivity,
                        title = "Confirm permanent delete",
                        subtitle = "Authenticate to permanently delete selected files",
                        onSuccess = { viewModel.onBiometricBulkDeleteVerified(value.itemIds) },
                        onError = { snackbarHostState.currentSnackbarData?.dismiss() }
                    )
                }
            }

            is AppEvent.RequestPermanentDeleteConsent -> {
                // The item id is stored before launching and reset to null if the launch throws,
                // so a failed launch leaves no pending id behind.
                pendingPermanentDeleteItemIdState.value = value.itemId
                val launchResult = runCatching {
                    // launch is not a suspend call; runCatching only catches failures from
                    // starting the system dialog, not the user's choice.
                    permanentDeleteConsentLauncher.launch(
                        IntentSenderRequest.Builder(value.intentSender).build()
                    )
                }
                launchResult.onFailure {
                    pendingPermanentDeleteItemIdState.value = null
                    // A launch failure is reported to the view model as a refusal, so it can end
                    // the delete flow for that item.
                    viewModel.onPermanentDeleteConsentResult(value.itemId, granted = false)
                    snackbarHostState.showSnackbar("Unable to show permanent-delete confirmation.")
                }
            }

            is AppEvent.RequestPermanentBulkDeleteConsent -> {
                // The bulk variant keeps no pending id state; its outcome is reported without item
                // ids.
                val launchResult = runCatching {
                    permanentBulkDeleteConsentLauncher.launch(
                        IntentSenderRequest.Builder(value.intentSender).build()
                    )
                }
                launchResult.onFailure {
                    // As in the single case, a launch failure is reported as granted = false
                    // before the message is shown.
                    viewModel.onPermanentBulkDeleteConsentResult(granted = false)
                    snackbarHostState.showSnackbar("Unable to show permanent-delete confirmation.")
                }
            }
        }
    }
}
