/*
 * Holds one staff member and a Compose state; invoking it writes that member into the state as the
 * deduction selection.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.galrono.voice.models.AppUser

private class SelectStaffForDeductionAction(
    private val staff: AppUser,
    private val selectedStaffForDeductionState: MutableState<AppUser?>
) : () -> Unit {
    override fun invoke() {
        selectedStaffForDeductionState.value = staff
    }
}
