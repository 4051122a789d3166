package com.galrono.voice.viewmodels

internal suspend fun AttendanceViewModel.pendingAmount(total: Double, paid: Double): Double {
    // Negative balances clamp to zero, e.g. total 500, paid 650 gives 0.0.
    return (total - paid).coerceAtLeast(0.0)
}
