/*
 * Routes navigation from the auth state: Idle opens login, Authenticated moves from login to live
 * billing, both clearing the back stack; other states change nothing.
 */
package com.galrono.voice

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.galrono.voice.viewmodels.AuthViewModel

fun authMachineNav(
    navController: NavHostController,
    authState: State<AuthViewModel.AuthState>
) {
    when (authState.value) {
        is AuthViewModel.AuthState.Idle -> {
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
        is AuthViewModel.AuthState.Authenticated -> {
            val currentRoute = navController.currentDestination?.route
            // Skips the redirect once past login, so other screens are not reset.
            if (currentRoute == "login" || navController.currentDestination == null) {
                navController.navigate("live_billing") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        else -> {}
    }
}
