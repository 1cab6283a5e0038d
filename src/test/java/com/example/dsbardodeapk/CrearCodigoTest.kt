package com.example.dsbardodeapk

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class CrearCodigoTest : AppTest() {
    private fun confirmar(codigo: String) {
        compose.onNodeWithText("Código de barras").performTextReplacement(codigo)
        compose.onNodeWithText("Confirmar Código").performClick()
    }

    @Test
    fun asignaUnCodigoNuevoQueLuegoQuedaOcupado() {
        conexionActiva()
        mostrar("crearCodigo")
        confirmar("7590001")
        esperarTexto("El código ya está asociado a un producto")

        confirmar("NUEVO-1")
        esperarTexto("Buscar producto")
        compose.onNodeWithText("Buscar producto").performTextInput("Arroz")
        esperarTexto("P001 - Arroz 1 kg")
        compose.onNodeWithText("P001 - Arroz 1 kg").performClick()
        compose.onNodeWithText("Asignar Código al Producto").performClick()
        esperarTexto("Código asignado exitosamente")
        assertEquals(listOf("P001"), consultar("SELECT CodProd FROM SACODBAR WHERE CodAlte = 'NUEVO-1'") { it.getString(1) })

        confirmar("NUEVO-1")
        esperarTexto("El código ya está asociado a un producto")
    }
}
