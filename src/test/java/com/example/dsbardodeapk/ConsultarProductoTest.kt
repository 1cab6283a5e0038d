/*
 * Looks products up on the consultation screen against the SQL server. It checks prices with tax
 * and in the reference currency, stock, the messages for a missing connection and an unknown code,
 * lookup by product code, and the results of a scan and of a cancelled scan.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ConsultarProductoTest : AppTest() {
    private fun consultar(codigo: String) {
        compose.onNodeWithText("Ingrese código").performTextInput(codigo)
        compose.onNodeWithText("Consultar Producto").performClick()
    }

    @Test
    fun muestraPreciosConSusImpuestosYLasExistencias() {
        conexionActiva()
        mostrar("consultarProducto")
        // The spaces around the code must not stop it from matching.
        consultar(" 7590002 ")
        esperarTexto("Jabón en polvo")
        // Precio 1: 12 + 16 % + 0,50 fijo, by the app's own FN_DS_TAXPRODUCT_APK
        compose.onNodeWithText("14,42").assertExists()
        // The same in the reference currency: divided by SACONF's Factor 40
        compose.onNodeWithText("0,36").assertExists()
        compose.onNodeWithText("Almacén Principal").assertExists()
    }

    @Test
    fun sinConexionCodigoDesconocidoYEscaneo() {
        // conexionActiva has not run yet, so the active-connection preferences are empty.
        mostrar("consultarProducto")
        consultar("7590001")
        esperarTexto("Configuración de conexión incompleta.")
        conexionActiva()
        consultar("NO-EXISTE")
        esperarTexto("Producto no encontrado.")
        // With its barcode row gone, P002 can only be found by its product code.
        ejecutar("DELETE FROM SACODBAR WHERE CodProd = 'P002'")
        consultar("P002")
        esperarTexto("Jabón en polvo")

        compose.onNodeWithContentDescription("Escanear código").performClick()
        escanear("7590003")
        esperarTexto("Harina exenta")
        compose.onAllNodesWithText("10,00").assertCountEquals(3)
        compose.onNodeWithContentDescription("Escanear código").performClick()
        // A null code makes escanear return RESULT_CANCELED.
        escanear(null)
        esperarTexto("Escaneo cancelado")
    }
}
