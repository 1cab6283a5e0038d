/*
 * Navigates to the login route and applies NavigateWithPopUp to trim the back stack.
 */
package com.example.dsbardodeapk

import androidx.navigation.NavController

class NavigateToLogin(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("login", NavigateWithPopUp)
    }
}
