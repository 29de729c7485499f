package com.bralarix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** First run: passcode, its confirmation and, where the device has it, biometric unlock. */
@Composable
internal fun SetupPasscodeScreen(
    biometricAvailable: Boolean,
    onCreatePasscode: (String, String, Boolean) -> Unit,
) {
    var passcode by remember { mutableStateOf("") }
    var confirmPasscode by remember { mutableStateOf("") }
    var enableBiometric by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Set up your vault", style = MaterialTheme.typography.titleLarge)
        Text("Choose a passcode of at least 4 characters. It opens the vault and confirms sharing and deleting.")
        PasscodeField(passcode, { passcode = it }, "Passcode", Modifier.fillMaxWidth())
        PasscodeField(confirmPasscode, { confirmPasscode = it }, "Confirm passcode", Modifier.fillMaxWidth())
        if (biometricAvailable) {
            Row(
                modifier = Modifier.toggleable(enableBiometric, role = Role.Checkbox) { enableBiometric = it },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = enableBiometric, onCheckedChange = null)
                Text("Also unlock with biometrics")
            }
        }
        Button(
            onClick = { onCreatePasscode(passcode, confirmPasscode, enableBiometric) },
            modifier = Modifier.fillMaxWidth(),
            shape = IndustrialControlShape,
        ) { Text("Create passcode") }
    }
}

/** The locked vault: passcode entry, the biometric way in when offered, and queued imports. */
@Composable
internal fun UnlockScreen(
    biometricAvailable: Boolean,
    queuedImportCount: Int,
    onUnlockWithPasscode: (String) -> Unit,
    onUnlockWithBiometric: () -> Unit,
) {
    var passcode by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Vault locked", style = MaterialTheme.typography.titleLarge)
        if (queuedImportCount > 0) {
            Text("$queuedImportCount file(s) waiting to be imported after unlock.")
        }
        PasscodeField(passcode, { passcode = it }, "Passcode", Modifier.fillMaxWidth())
        Button(
            onClick = {
                onUnlockWithPasscode(passcode)
                passcode = ""
            },
            modifier = Modifier.fillMaxWidth(),
            shape = IndustrialControlShape,
        ) { Text("Unlock") }
        if (biometricAvailable) {
            OutlinedButton(
                onClick = onUnlockWithBiometric,
                modifier = Modifier.fillMaxWidth(),
                shape = IndustrialControlShape,
            ) { Text("Unlock with biometrics") }
        }
    }
}
