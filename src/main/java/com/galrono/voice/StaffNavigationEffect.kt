/*
 * Opens staff, removing staff_management and everything above it from the stack.
 */
package com.galrono.voice

import androidx.navigation.NavHostController

fun staffNav(navController: NavHostController) {
    navController.navigate("staff") {
        popUpTo("staff_management") { inclusive = true }
    }
}
