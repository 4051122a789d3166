/*
 * Captures one attendance record and two Compose states; invoking it marks the record as being
 * edited and sets the flag showing the manual deduction dialog.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.galrono.voice.models.AttendanceRecord

private class OpenDeductionDialogAction(
    private val record: AttendanceRecord,
    private val editingDeductionState: MutableState<AttendanceRecord?>,
    private val showManualDeductionDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingDeductionState.value = record
        showManualDeductionDialogState.value = true
    }
}
