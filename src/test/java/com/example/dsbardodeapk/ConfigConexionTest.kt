/*
 * Tests the connection list screen, opened directly at configConexion. Deleting an entry updates
 * the saved list. Editing one runs a test connection that either asks for an e-mail to register a
 * licence or reports a failed validation, and a refused licence leaves the saved JSON untouched.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.shadows.ShadowToast

// The dialogs' clicks run on the screen's own scope, which ends on the main thread as in the app:
// a standard test dispatcher, advanced by paso(), stands for it.
class ConfigConexionTest : AppTest(StandardTestDispatcher()) {
    private fun paso() = compose.mainClock.advanceTimeBy(100)

    /**
     * The clock advances inside the poll because work queued on the test dispatcher only runs when
     * the clock moves. startsWith allows for the rest of the toast's text.
     */
    private fun esperarToast(texto: String) = compose.waitUntil(10_000) {
        paso()
        ShadowToast.getTextOfLatestToast()?.startsWith(texto) == true
    }

    @Test
    fun listaBorraYNoGuardaSinLicencia() {
        guardarConexiones(conexionGuardada("Sucursal Norte"), conexionGuardada())
        mostrar("configConexion")
        paso()
        compose.onNodeWithText("Sucursal Norte").assertExists()
        // Index 0 is the entry saved first, Sucursal Norte, so that is the one removed.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        paso()
        compose.onNodeWithText("Sucursal Norte").assertDoesNotExist()
        assertEquals(listOf("Comercial Demo C.A."), conexionesGuardadas().map { it.getString("nombre") })

        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        paso()
        compose.onNodeWithText("Editar conexión").assertExists()
        compose.onNodeWithText("Probar").performClick()
        compose.waitUntil(10_000) { paso(); compose.onAllNodesWithText("Correo electrónico").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Correo electrónico").performTextInput("ana.perez@comercialdemo.com")
        // Two Probar nodes are on screen at this point, the form's and the e-mail dialog's, and
        // the last one found is clicked.
        compose.onAllNodesWithText("Probar").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        esperarToast("Error al registrar licencia: Licencia rechazada")
        // The stored entry keeps exactly its original fields, so a refused registration adds no
        // licence data.
        assertEquals(listOf(conexionGuardada().toString()), conexionesGuardadas().map { it.toString() })
    }

    @Test
    fun unaConexionQueNoValidaNoAbreElAcceso() {
        guardarConexiones(conexionGuardada())
        mostrar("configConexion")
        paso()
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        paso()
        compose.onNodeWithText("Contraseña").performTextReplacement("otra")
        compose.onNodeWithText("Probar").performClick()
        esperarToast("No se pudo validar conexión")
        // A failed validation never opens the e-mail step.
        compose.onNodeWithText("Correo electrónico").assertDoesNotExist()
    }
}
