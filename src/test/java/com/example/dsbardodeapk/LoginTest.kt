/*
 * Covers the login screen's licence gate and its credential checks. The first test picks a saved
 * company: the choice is stored as the active connection, but the licence refusal keeps Ingresar
 * on login. The second calls loginUsuario directly and collects its error and success callbacks in
 * order. The third checks verificarLicencia's expiry rule on bare JSON.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import standin.ErpStandIn

class LoginTest : AppTest() {
    @Test
    fun unaEmpresaSinLicenciaVigenteNoDejaEntrar() {
        guardarConexiones(conexionGuardada())
        mostrar("login")
        compose.onNodeWithText("Seleccionar empresa").performClick()
        compose.onNodeWithText("Comercial Demo C.A.").performClick()
        esperarTexto("Licencia no registrada")
        // The host and port are stored even though the licence is refused; the port is kept as a
        // string.
        val activa = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
        assertEquals("127.0.0.1", activa.getString("ip", null))
        assertEquals("$puerto", activa.getString("puerto", null))

        compose.onNodeWithText("Usuario").performTextInput("ADMIN")
        compose.onNodeWithText("Contraseña").performTextInput("1234")
        compose.onNodeWithText("Ingresar").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Licencia no registrada").assertExists()
        assertEquals("login", nav.currentDestination?.route)
    }

    @Test
    fun trasLaLicenciaSeVerificanUsuarioYClave() {
        mostrar("login")
        val mensajes = mutableListOf<String>()
        // The message count is taken before the call and the wait lasts until a new one arrives,
        // since loginUsuario answers later through its callbacks, not on return.
        fun entrar(usuario: String, clave: String, servidor: String = ip) {
            val antes = mensajes.size
            compose.runOnUiThread {
                loginUsuario(usuario, clave, servidor, ErpStandIn.BASE_DATOS, ErpStandIn.USUARIO, ErpStandIn.CLAVE, "",
                    nav, context, { mensajes.add(it) }, { mensajes.add("entró") })
            }
            // Idling the main looper inside the wait runs callbacks posted to it under
            // Robolectric; the wait fails after 10 s.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); mensajes.size > antes }
        }
        entrar("NADIE", "1234")
        entrar("ADMIN", "mala")
        // Only the server changes, so the resulting message shows a connection failure is reported
        // apart from a credential failure.
        entrar("ADMIN", "1234", servidor = "127.0.0.1:1")
        // An unknown user and a wrong password must give different texts, in call order.
        assertEquals(listOf("Usuario no encontrado.", "Usuario o contraseña incorrectos."), mensajes.take(2))
        assertTrue(mensajes[2].startsWith("Error de conexión: "))
        assertEquals("login", nav.currentDestination?.route)
        entrar("ADMIN", "1234")
        assertEquals("entró", mensajes.last())
        compose.waitForIdle()
        assertEquals("home", nav.currentDestination?.route)
    }

    @Test
    fun laLicenciaRigeSoloConUnaFechaDeVencimientoQueNoHaPasado() {
        // Without fechaVenc the licence is not in force and dias is null, yet cliente is still
        // read; a past date is also not in force.
        val sinFecha = verificarLicencia(JSONObject().put("cliente", "Comercial Demo C.A."))
        val vencida = verificarLicencia(JSONObject().put("fechaVenc", "2020-01-31"))
        val vigente = verificarLicencia(JSONObject().put("fechaVenc", java.time.LocalDate.now().plusDays(10).toString()))
        assertFalse(sinFecha.vigente)
        assertEquals(null, sinFecha.dias)
        assertEquals("Comercial Demo C.A.", sinFecha.cliente)
        assertFalse(vencida.vigente)
        assertTrue(vigente.vigente)
        // Ten days ahead gives dias 10, so dias counts whole days from today.
        assertEquals(10, vigente.dias)
    }
}
