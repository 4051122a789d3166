/*
 * Opens invoice, removing invoice_preview and everything above it from the stack.
 */
package com.galrono.voice

import androidx.navigation.NavHostController

fun invoiceNav(navController: NavHostController) {
    navController.navigate("invoice") {
        popUpTo("invoice_preview") { inclusive = true }
    }
}
