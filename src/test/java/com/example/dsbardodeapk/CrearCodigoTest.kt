/*
 * Drives the barcode-assignment screen through three flows. A code already linked to a product is
 * refused. A free code opens the product search, where a product is picked and assigned the code,
 * and is then refused in turn. A scan cancelled first and then repeated with a free code must
 * reach the search. Each assignment is checked by reading SACODBAR afterwards.
 */
package com.example.dsbardodeapk

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class CrearCodigoTest : AppTest() {
    private fun confirmar(codigo: String) {
        // Replacing the whole field, rather than typing into it, keeps a later confirmar with
        // another code from appending to the previous one.
        compose.onNodeWithText("Código de barras").performTextReplacement(codigo)
        compose.onNodeWithText("Confirmar Código").performClick()
    }

    /** Lets the product search started by the last change answer. */
    private fun dejarBuscar() {
        // Moving the virtual clock lets any delay before the search run; the real sleep then
        // covers work that this clock does not drive.
        compose.mainClock.advanceTimeBy(400)
        Thread.sleep(1000)
        compose.waitForIdle()
    }

    @Test
    fun asignaUnCodigoNuevoQueLuegoQuedaOcupado() {
        conexionActiva()
        mostrar("crearCodigo")
        confirmar("7590001")
        esperarTexto("El código ya está asociado a un producto")

        // NUEVO-1 is in no SACODBAR row, so the search field shows instead of the refusal.
        confirmar("NUEVO-1")
        esperarTexto("Buscar producto")
        compose.onNodeWithText("Buscar producto").performTextInput("Arroz")
        esperarTexto("P001 - Arroz 1 kg")
        compose.onNodeWithText("P001 - Arroz 1 kg").performClick()
        compose.onNodeWithText("Asignar Código al Producto").performClick()
        esperarTexto("Código asignado exitosamente")
        // A one-element list also fails if the assignment wrote the link twice.
        assertEquals(listOf("P001"), consultar("SELECT CodProd FROM SACODBAR WHERE CodAlte = 'NUEVO-1'") { it.getString(1) })

        // The same code now takes the already-linked branch, so the check sees the row just
        // written.
        confirmar("NUEVO-1")
        esperarTexto("El código ya está asociado a un producto")
    }

    @Test
    fun laBusquedaAbreSoloConElCodigoLibreYSeAfinaSinResultados() {
        conexionActiva()
        mostrar("crearCodigo")
        compose.onNodeWithText("Código de barras").performTextReplacement("7590001")
        // Waiting for idle first keeps a late recomposition from slipping past the absence check.
        compose.waitForIdle()
        compose.onNodeWithText("Buscar producto").assertDoesNotExist()

        confirmar("NUEVO-2")
        esperarTexto("Buscar producto")
        compose.onNodeWithText("Buscar producto").performTextInput("zzz")
        // Lets the "zzz" search, which matches nothing, finish before the text is replaced, so the
        // refined search must supersede it.
        dejarBuscar()
        compose.onNodeWithText("Buscar producto").performTextReplacement("Jabón")
        esperarTexto("P002 - Jabón en polvo")
        compose.onNodeWithText("P002 - Jabón en polvo").performClick()
        // The picked label starts no search of its own
        dejarBuscar()
        compose.onNodeWithText("No se encontraron productos").assertDoesNotExist()
        compose.onNodeWithText("Asignar Código al Producto").performClick()
        esperarTexto("Código asignado exitosamente")
        assertEquals(listOf("P002"), consultar("SELECT CodProd FROM SACODBAR WHERE CodAlte = 'NUEVO-2'") { it.getString(1) })
    }

    @Test
    fun unCodigoLibreEscaneadoTrasCancelarLlevaALaBusqueda() {
        conexionActiva()
        mostrar("crearCodigo")
        compose.onNodeWithContentDescription("Escanear código").performClick()
        // A null scan result must end in the cancel message, and the scanner must still be usable
        // for the next attempt.
        escanear(null)
        esperarTexto("Escaneo cancelado")
        compose.onNodeWithContentDescription("Escanear código").performClick()
        escanear("NUEVO-3")
        esperarTexto("Buscar producto")
        compose.onNodeWithText("Buscar producto").assertIsFocused()
    }
}
