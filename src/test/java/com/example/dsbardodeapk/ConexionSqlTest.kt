/*
 * Fills in the connection form shown at start when nothing is saved and tests it against the local
 * SQL server. The right password saves the connection and creates the app's tables; a wrong one
 * saves nothing.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.ErpStandIn

class ConexionSqlTest : AppTest() {
    private fun probar(clave: String) {
        mostrar()
        compose.onNodeWithText("IP o Host").performTextInput(ip)
        compose.onNodeWithText("Base de datos").performTextInput(ErpStandIn.BASE_DATOS)
        compose.onNodeWithText("Usuario").performTextInput(ErpStandIn.USUARIO)
        compose.onNodeWithText("Contraseña").performTextInput(clave)
        compose.onNodeWithText("Probar conexión").performClick()
    }

    @Test
    fun guardaLaConexionCreaLasTablasYSigueAlAcceso() {
        probar(ErpStandIn.CLAVE)
        esperarTexto("Acceso a la Plataforma")
        val guardadas = loadConexiones(context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE))
        // probar never types a nombre, so the form fills in the saved name itself.
        assertEquals(listOf("Comercial Demo C.A."), guardadas.map { it.getString("nombre") })
        // COUNT(*) would fail if the table were missing, so an answer of 0 shows that it was
        // created and is empty.
        assertEquals(listOf(0), consultar("SELECT COUNT(*) FROM DsBarcodeItemConteo_Apk") { it.getInt(1) })
    }

    @Test
    fun unaClaveErradaNoGuardaNada() {
        probar("otra")
        esperarTexto("❌ Error al conectar")
        assertEquals(0, loadConexiones(context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE)).size)
    }
}
