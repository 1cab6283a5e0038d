/*
 * Drives the platform access screen that the app opens when a connection is saved. A listed e-mail
 * is accepted and its user id stored, and licence registration is then refused by the platform.
 * Malformed or unknown addresses are reported.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AccesoPlataformaTest : AppTest() {
    /**
     * performTextReplacement replaces whatever an earlier call typed, so validar can be called
     * twice in one test.
     */
    private fun validar(correo: String) {
        compose.onNodeWithText("Correo electrónico").performTextReplacement(correo)
        compose.onNodeWithText("Validar").performClick()
    }

    @Test
    fun aceptaAlUsuarioListadoYElServidorRechazaLaLicencia() {
        guardarConexiones(conexionGuardada())
        mostrar()
        esperarTexto("Acceso a la Plataforma")
        validar("ana.perez@comercialdemo.com")
        esperarTexto("Conexión exitosa: Ana Pérez - Comercial Demo")
        val datos = context.getSharedPreferences("datos_usuario", Context.MODE_PRIVATE)
        assertEquals(7, datos.getInt("id_usuario", -1))

        compose.onNodeWithText("Registrar Licencia").performClick()
        esperarTexto("Licencia rechazada por el servidor de licencias.", substring = true)
        // A refused licence leaves the flag false and the user on the access screen, even though
        // the serial is already stored.
        assertFalse(datos.getBoolean("licencia_registrada", false))
        compose.onNodeWithText("Acceso a la Plataforma").assertExists()
        assertEquals("SN-2026-0001", datos.getString("serial", null))
    }

    @Test
    fun rechazaUnCorreoMalFormadoYUnoQueLaPlataformaNoConoce() {
        guardarConexiones(conexionGuardada())
        mostrar()
        esperarTexto("Acceso a la Plataforma")
        validar("no es un correo")
        esperarTexto("Por favor, ingresa un correo válido")
        validar("otro@ejemplo.com")
        esperarTexto("Error: código 404", substring = true)
        // After a failed validation the registration button is never offered.
        compose.onNodeWithText("Registrar Licencia").assertDoesNotExist()
    }
}
