/*
 * Holds one staff member's payroll figures for a month; every field has a default, so an instance
 * can be built with no arguments.
 */
package com.galrono.voice.models

data class PayrollSummary(
    val id: String = "",
    val staffId: String = "",
    val storeId: String = "",
    val month: String = "",
    val workingDays: Int = 0,
    val presentDays: Int = 0,
    val basicSalary: Double = 0.0,
    val deductions: Double = 0.0,
    val advances: Double = 0.0,
    val finalPayable: Double = 0.0,
    val status: String = "Pending"
)
