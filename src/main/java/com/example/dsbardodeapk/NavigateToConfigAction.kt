/*
 * Callback that navigates the given controller to the configConexion route.
 */
package com.example.dsbardodeapk

import androidx.navigation.NavHostController

class NavigateToConfigAction(private val navController: NavHostController) : () -> Unit {
  override operator fun invoke() { navController.navigate("configConexion") }
}
