package com.example.dsbardodeapk

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Environment
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class VerConteoTest : AppTest() {
    private fun elegirHoy(campo: Int) {
        compose.onAllNodesWithContentDescription("Seleccionar Fecha")[campo].performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    @Test
    fun delConteoGuardadoAlPdf() {
        conexionActiva()
        guardarConteoInventario(context, Deposito("02", "Tienda"), listOf(ProductoEscaneado("P003", "Harina exenta", 5)), false, false)
        val numero = consultar("SELECT NumeroD FROM DsBarcodeNroConteo_Apk") { it.getString(1) }.single()
        mostrar("verConteo")
        compose.onNodeWithText("Buscar Rango").performClick()
        assertTrue(ShadowToast.showedToast("Seleccione ambas fechas"))

        elegirHoy(0)
        elegirHoy(1)
        compose.onNodeWithText("Buscar Rango").performClick()
        esperarTexto("📋 Conteo #$numero")
        compose.onNodeWithContentDescription("Expandir").performClick()
        // System stock -2 counts as 0: the difference is 0 - 5
        esperarTexto("-5.0")
        compose.onNodeWithText("-2.0").assertExists()
        compose.onNodeWithText("Generar PDF").performClick()

        val pdf = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Conteo_$numero.pdf")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast("✅ PDF generado en ${pdf.absolutePath}") }
        assertTrue(pdf.readBytes().decodeToString(0, 5) == "%PDF-")
    }
}
