/*
 * The composable owns the machine and two pieces of state, the slot being turned and the last
 * error. It passes them to the click actions, which start runSequence. runSequence sets
 * currentSlot while each rotate runs and clears it at the end. Every grid button reads that state
 * to disable itself and to highlight the current slot.
 */
package com.dalsalia.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalsalia.R
import com.dalsalia.hardware.SpringMachine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Maintenance dialog of the spring vending board: each of the 6 x 9 slots, a whole row (its row
 * number) or every slot can be turned once. The port is closed when the dialog goes.
 */
@Composable
fun SpringRotateDialog(onDismiss: () -> Unit) {
    // The context is handed on so runSequence can build its failure text from a string resource.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept with remember, so the dialog keeps one machine across recompositions instead of
    // building a new one each time.
    val machine = remember { SpringMachine() }
    // Holds the (row, col) of the slot being turned, or null when idle.
    val currentSlot = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Keyed on the remembered machine, so this does not re-run on recomposition. It closes the
    // machine only when the dialog leaves composition.
    DisposableEffect(machine) { onDispose { machine.close() } }
    // False disables the row, slot and all buttons; Close stays enabled.
    val idle = currentSlot.value == null

    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.spring_rotate_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (row in 1..6) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Every button is a 44 dp square with zero content padding, so its label
                        // has the whole square.
                        OutlinedButton(
                            onClick = RowSequenceAction(row, scope, machine, context, currentSlot, errorMessage),
                            enabled = idle,
                            contentPadding = PaddingValues(0.dp),
                            modifier = Modifier.size(44.dp)
                        ) { RowLabelContent(row).invoke(this) }
                        for (col in 1..9) {
                            // Only the slot equal to currentSlot gets true, e.g. (2, 5) while that
                            // slot turns.
                            Button(
                                onClick = SlotRunAction(row, col, scope, machine, context, currentSlot, errorMessage),
                                enabled = idle,
                                contentPadding = PaddingValues(0.dp),
                                modifier = Modifier.size(44.dp)
                            ) { SlotContent(currentSlot.value == row to col, col).invoke(this) }
                        }
                    }
                }
                Button(
                    onClick = AllSequenceAction(scope, machine, context, currentSlot, errorMessage),
                    enabled = idle
                ) { Text(stringResource(R.string.spring_rotate_all)) }
                // The error stays shown until the next runSequence clears it.
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/**
 * Turns the given slots one after another, showing each as current; the first slot that fails
 * stops the run and leaves its message.
 */
internal fun runSequence(
    scope: CoroutineScope,
    machine: SpringMachine,
    context: Context,
    currentSlot: MutableState<Pair<Int, Int>?>,
    errorMessage: MutableState<String?>,
    slots: List<Pair<Int, Int>>
) {
    // Cleared at the click, before the coroutine starts, so an old error goes at once.
    errorMessage.value = null
    // In this dialog the scope comes from rememberCoroutineScope, so a run is cancelled when the
    // dialog leaves composition.
    scope.launch {
        try {
            for ((row, col) in slots) {
                // Set before rotate, so the buttons are disabled and the slot highlighted for the
                // whole call.
                currentSlot.value = row to col
                val result = machine.rotate(row, col)
                if (result != SpringMachine.RotateResult.Success) {
                    // Example: an Error with message "timeout" at (3, 7) shows "<failed text> (3,
                    // 7): timeout". Other non-Success results show their toString.
                    val detail = (result as? SpringMachine.RotateResult.Error)?.message ?: result.toString()
                    errorMessage.value = "${context.getString(R.string.spring_rotate_failed)} ($row, $col): $detail"
                    // The break leaves every later slot in the list unturned.
                    break
                }
            }
        } finally {
            // Runs on success, failure, exception or cancellation alike; without it the dialog
            // would stay disabled after a throw.
            currentSlot.value = null
        }
    }
}
