/*
 * Reloads monthly data for every report month emitted, passing whether the profile's role is
 * staff.
 */
package com.galrono.voice.viewmodels

import com.galrono.voice.models.AppUser

internal suspend fun AttendanceViewModel.observeReportMonth(effectiveStoreId: String, userProfile: AppUser?, currentUid: String?) {
    // A null profile counts as non-staff.
    reportMonth.collect { month ->
        observeMonthlyData(effectiveStoreId, month, userProfile?.role == "staff", currentUid)
    }
}
