/*
 * Clicks each home entry, checks the route it lands on and pops back before the next, so every
 * entry starts from home; Salir must then end on login with nothing under it.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun cadaEntradaAbreSuPantallaYSalirVuelveAlLogin() {
        conexionActiva()
        mostrar("home")
        listOf(
            "Consulta de Producto" to "consultarProducto",
            "Asignar Código de Barra" to "crearCodigo",
            "Operación de Inventario" to "operacionInventario",
            "Conteo de Inventario" to "conteoInventario",
            "Ver Conteos" to "verConteo"
        ).forEach { (entrada, ruta) ->
            compose.onNodeWithText(entrada).performClick()
            compose.waitForIdle()
            assertEquals(ruta, nav.currentDestination?.route)
            compose.runOnUiThread { nav.popBackStack() }
            compose.waitForIdle()
        }
        compose.onNodeWithText("Salir").performClick()
        compose.waitForIdle()
        assertEquals("login", nav.currentDestination?.route)
        // No previous entry means Salir cleared home from the stack rather than pushing login on
        // top.
        assertEquals(null, nav.previousBackStackEntry)
    }
}
