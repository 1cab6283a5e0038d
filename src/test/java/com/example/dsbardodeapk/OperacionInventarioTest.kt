/*
 * Follows one inventory operation from choosing the warehouse to a pending record. agregar types a
 * product code, presses Aceptar and waits for the given message, so each call also asserts how
 * that code was resolved. The list is then edited and trimmed, processed, and checked in SAOPEI,
 * SAITEMOPI and sacorrelsis. The open-session count must end as it began.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class OperacionInventarioTest : AppTest() {
    private fun agregar(codigo: String, respuesta: String) {
        compose.onNodeWithText("Código de producto").performTextInput(codigo)
        compose.onNodeWithText("Aceptar").performClick()
        esperarTexto(respuesta)
    }

    @Test
    fun delDepositoALaOperacionEnEspera() {
        conexionActiva()
        // A product with no alternate barcode is still found by its own code
        ejecutar("DELETE FROM SACODBAR WHERE CodProd = 'P002'")
        // Counted before the screen opens, so the final comparison shows the screen left no extra
        // session open.
        val sesiones = sesionesAbiertas()
        mostrar("operacionInventario")
        compose.onNodeWithText("Depósito").performClick()
        esperarTexto("Almacén Principal")
        compose.onNodeWithText("Cerrado").assertDoesNotExist()
        compose.onNodeWithText("Almacén Principal").performClick()

        // Arroz enters by its barcode at quantity 1 and by its own code P001 goes to 2; 7590003 is
        // refused for this warehouse.
        agregar("7590001", "Producto agregado: Arroz 1 kg")
        agregar("P001", "Cantidad actualizada: Arroz 1 kg")
        agregar("7590003", "Producto no encontrado en este depósito")
        agregar("P002", "Producto agregado: Jabón en polvo")

        // Arroz goes from 2 to 3 with "+"; Jabón's second Eliminar click confirms its removal.
        compose.onAllNodesWithText("Editar")[0].performClick()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Guardar").performClick()
        compose.onAllNodesWithText("Editar")[1].performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.onNodeWithText("Eliminar").performClick()

        compose.onNodeWithText("Procesar").performClick()
        esperarTexto("Operación en espera: 0000000042", substring = true)
        compose.onNodeWithText("Cerrar").performClick()
        compose.onNodeWithText("Productos Escaneados").assertDoesNotExist()
        assertEquals(listOf("0000000042 01"), consultar("SELECT NumeroD, CodUbic FROM SAOPEI") { "${it.getString(1)} ${it.getString(2)}" })
        // Only Arroz remains, with quantity 3; the deleted Jabón leaves no item row.
        assertEquals(
            listOf("P001 3 20 20"),
            consultar("SELECT CodItem, Cantidad, ExistAnt, Costo FROM SAITEMOPI WHERE NumeroD = '0000000042'") {
                "${it.getString(1)} ${it.getInt(2)} ${it.getInt(3)} ${it.getInt(4)}"
            }
        )
        // The counter must hold 42, the number the pending operation was given.
        assertEquals(listOf(42), consultar("SELECT ValueInt FROM sacorrelsis WHERE FieldName = 'PrxOpIEsp'") { it.getInt(1) })
        assertEquals(sesiones, sesionesAbiertas())
    }
}
