/*
 * Writes the currently filtered bills to a CSV report labelled by the selected date range. It then
 * opens the file with the text/csv type, or shows a short failure toast when generation returns
 * null.
 */
package com.galrono.voice.ui.screens.admin

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.galrono.voice.utils.ExportUtils
import com.galrono.voice.viewmodels.SalesAnalyticsUiState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun exportSalesReport(context: Context, uiState: State<SalesAnalyticsUiState>) {
    // Each bound is stored as epoch millis and becomes an eight-digit yyyyMMdd string; an unset
    // bound falls back to the literal Start or End.
    val startDate = uiState.value.startDate?.let {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(it))
    } ?: "Start"
    val endDate = uiState.value.endDate?.let {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(it))
    } ?: "End"
    
    val file = ExportUtils.generateSalesReportCsv(
        context,
        startDate,
        endDate,
        uiState.value.filteredBills
    )

    if (file != null) {
        ExportUtils.openFile(context, file, "text/csv")
    } else {
        Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show()
    }
}
