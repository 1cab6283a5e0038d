/*
 * Runs an inventory count end to end: pick the warehouse, search products, edit or remove counted
 * rows and process them. It then checks the count tables, the waiting operation and the open
 * sessions on the SQL server. The last test calls procesarInventario directly, with no warehouse.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class ConteoInventarioTest : AppTest() {
    private fun contar(vararg productos: Pair<String, String>) {
        conexionActiva()
        mostrar("conteoInventario")
        compose.onNodeWithText("Depósito").performClick()
        esperarTexto("Almacén Principal")
        compose.onNodeWithText("Almacén Principal").performClick()
        productos.forEach { (codigo, descripcion) ->
            compose.onNode(hasSetTextAction() and hasText("Código")).performTextReplacement(codigo)
            compose.onNodeWithText("BUSCAR PRODUCTO").performClick()
            esperarTexto(descripcion)
        }
    }

    @Test
    fun guardaElConteoConLoContado() {
        contar("7590001" to "Arroz 1 kg", "P002" to "Jabón en polvo")
        compose.onAllNodesWithContentDescription("Editar producto")[0].performClick()
        // One scan plus one increase gives P001 a Fisico of 2 below. The second row is then
        // removed, so only P001 is saved.
        compose.onNodeWithContentDescription("Aumentar cantidad").performClick()
        compose.onNodeWithText("Aceptar").performClick()
        compose.onAllNodesWithContentDescription("Editar producto")[1].performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.onNodeWithText("Sí").performClick()
        // Sessions are counted before and after processing; equal counts show that processing left
        // no connection open.
        val sesiones = sesionesAbiertas()
        compose.onNodeWithText("PROCESAR INVENTARIO").performClick()
        esperarTexto("Inventario Procesado")
        compose.onNodeWithText("✅ Inventario procesado correctamente").assertExists()
        assertEquals(sesiones, sesionesAbiertas())

        assertEquals(
            listOf("P001 01 20 2 true"),
            consultar("SELECT CodItem, CodUbic, Sistema, Fisico, Procesado FROM DsBarcodeItemConteo_Apk") {
                "${it.getString(1)} ${it.getString(2)} ${it.getInt(3)} ${it.getInt(4)} ${it.getBoolean(5)}"
            }
        )
        assertEquals(listOf(true), consultar("SELECT Procesado FROM DsBarcodeNroConteo_Apk") { it.getBoolean(1) })
        // With the toggle left off, no operation is written to SAOPEI.
        assertEquals(listOf(0), consultar("SELECT COUNT(*) FROM SAOPEI") { it.getInt(1) })
    }

    @Test
    fun conOperacionEnEsperaParaElAjuste() {
        contar("7590002" to "Jabón en polvo")
        // This is the only toggleable node on the screen; switching it on makes processing create
        // a waiting operation.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("PROCESAR INVENTARIO").performClick()
        esperarTexto("Operación en espera: 0000000042", substring = true)
        assertEquals(
            listOf("P002 1 15"),
            consultar("SELECT CodItem, Cantidad, ExistAnt FROM SAITEMOPI WHERE NumeroD = '0000000042'") {
                "${it.getString(1)} ${it.getInt(2)} ${it.getInt(3)}"
            }
        )
    }

    @Test
    fun elMismoProductoDosVecesSumaEnSuFila() {
        ejecutar("DELETE FROM SACODBAR WHERE CodProd = 'P001'")
        contar("P001" to "Arroz 1 kg")
        // The code is still in the field, so this search counts the same product again.
        compose.onNodeWithText("BUSCAR PRODUCTO").performClick()
        esperarTexto("2")
        compose.onAllNodesWithContentDescription("Editar producto").assertCountEquals(1)
    }

    @Test
    fun sinDepositoNoSeProcesa() {
        val respuestas = mutableListOf<Pair<String?, String?>>()
        procesarInventario(context, null, listOf(ProductoEscaneado("P001", "Arroz 1 kg")), false, false) { ok, error ->
            respuestas.add(ok to error)
        }
        // Each poll idles the main looper, so work posted there runs and can call back.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); respuestas.isNotEmpty() }
        // Exactly one answer is expected: no success value and the missing-warehouse error.
        assertEquals(listOf(null to "❌ Error: No se ha seleccionado un depósito"), respuestas)
    }
}
