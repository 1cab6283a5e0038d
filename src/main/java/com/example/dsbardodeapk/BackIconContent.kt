/*
 * Composable back button that sends the user to the login route by running NavigateToLogin with
 * the NavController this class was given.
 */
package com.example.dsbardodeapk

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class BackIconContent(
    private val navController: NavController,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = NavigateToLogin(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
    }
}
