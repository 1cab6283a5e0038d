/*
 * Builds the navigation graph that maps each string route to its screen composable, so navigation
 * happens by route name.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

/**
 * Returns a lambda rather than registering routes itself, so the caller applies it to a
 * NavGraphBuilder. Every screen shares one controller, and the last six routes also get the
 * Context read when that destination composes.
 */
fun appNavGraph(
    navController: NavHostController
): NavGraphBuilder.() -> Unit = {
    composable("conexion") { ConnectionForm(navController) }
    composable("accesoPlataforma") { AccesoPlataforma(navController) }
    composable("login") { LoginScreen(navController) }
    composable("home") { HomeScreen(navController) }
    composable("consultarProducto") { ConsultarProductoScreen(navController, LocalContext.current) }
    composable("crearCodigo") { CrearCodigoBarraScreen(navController, LocalContext.current) }
    composable("operacionInventario") { OperacionInventarioScreen(navController, LocalContext.current) }
    composable("conteoInventario") { ConteoInventarioScreen(navController, LocalContext.current) }
    composable("verConteo") { VerConteoScreen(navController, LocalContext.current) }
    composable("configConexion") { ConfigConexionScreen(navController, LocalContext.current) }
}
