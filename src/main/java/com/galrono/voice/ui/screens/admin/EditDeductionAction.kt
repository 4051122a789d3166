/*
 * Opens the edit-deduction dialog for one record, but only for an admin while the detail dialog is
 * showing deductions. In any other case, invoking it does nothing.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.galrono.voice.models.AttendanceRecord

class EditDeductionAction(
    private val isAdmin: Boolean,
    private val record: AttendanceRecord,
    private val detailTypeState: MutableState<String>,
    private val selectedRecordForEditState: MutableState<AttendanceRecord?>,
    private val showEditDeductionDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The type is read when invoked, not when built, so it matches whichever list action ran
        // last.
        if (isAdmin && detailTypeState.value == "Deduction") {
            selectedRecordForEditState.value = record
            showEditDeductionDialogState.value = true
        }
    }
}
