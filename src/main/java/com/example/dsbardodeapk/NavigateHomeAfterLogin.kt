/*
 * Calls the success callback first, then navigates to the "home" route, popping back-stack entries
 * up to "login".
 */
package com.example.dsbardodeapk

import androidx.navigation.NavHostController

internal class NavigateHomeAfterLogin(
    private val onSuccess: () -> Unit,
    private val navController: NavHostController
) {
    fun run() {
    onSuccess()
    navController.navigate("home", builder = PopUpToLoginOptions)
    }
}
