package com.galrono.voice.models

import com.google.firebase.Timestamp

/**
 * A saved bill: the document written to "bills" by FirebaseRepository.saveBill. Every field has a
 * default so Firestore can build it with toObject.
 */
data class FinalBill(
    val billId: String = "",
    val billIdLower: String = "",
    val userId: String = "",
    val storeId: String = "",
    val timestamp: Timestamp = Timestamp.now(),
    val items: List<BillItem> = emptyList(),
    val subtotal: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val grandTotal: Double = 0.0,
    val paymentMethod: String = "",
    val customerName: String = "",
    val customerNameLower: String = "",
    val customerPhone: String = "",
    val staffId: String = "",
    val invoiceNumber: Long = 0L,
    val invoiceFileName: String = "",
    val invoiceFileNameLower: String = "",
    val businessName: String = ""
)
