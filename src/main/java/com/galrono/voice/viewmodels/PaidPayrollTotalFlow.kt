package com.galrono.voice.viewmodels

import com.galrono.voice.models.PayrollSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PaidPayrollTotalFlow(private val upstream: Flow<List<PayrollSummary>>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        // Emits one total per upstream list; status match is case-sensitive, so no exact "Paid"
        // entries gives 0.0.
        upstream.collect { list ->
            // Sum of final payable amounts over summaries already marked as paid
            val total = list.filter { it.status == "Paid" }.sumOf { it.finalPayable }
            collector.emit(total)
        }
    }
}
