/*
 * Checks the count viewer. Counts are saved with guardarConteoInventario, found by a date range
 * chosen in two date dialogs, expanded to their items and exported to PDF. elegirHoy opens the
 * n-th date picker and confirms the date it opens with. The second test moves the first count back
 * a day, so a new search must show only the new count; it then stops the database server, so
 * expanding reports an error and no items.
 */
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
import standin.ErpStandIn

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
        // single() fails if saving wrote no header or several.
        val numero = consultar("SELECT NumeroD FROM DsBarcodeNroConteo_Apk") { it.getString(1) }.single()
        mostrar("verConteo")
        compose.onNodeWithText("Buscar Rango").performClick()
        // Searching before both dates are chosen only shows a toast.
        assertTrue(ShadowToast.showedToast("Seleccione ambas fechas"))

        elegirHoy(0)
        elegirHoy(1)
        compose.onNodeWithText("Buscar Rango").performClick()
        esperarTexto("📋 Conteo #$numero")
        compose.onNodeWithContentDescription("Expandir").performClick()
        // System stock -2 counts as 0: the difference is 0 - 5
        esperarTexto("-5.0")
        // The raw system stock is still shown as -2.0 next to the difference.
        compose.onNodeWithText("-2.0").assertExists()
        compose.onNodeWithText("Generar PDF").performClick()

        val pdf = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Conteo_$numero.pdf")
        // The file goes to the app's external Documents folder; idling the looper lets the success
        // toast posted after the export be shown.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast("✅ PDF generado en ${pdf.absolutePath}") }
        // A PDF file begins with the bytes "%PDF-".
        assertTrue(pdf.readBytes().decodeToString(0, 5) == "%PDF-")
    }

    @Test
    fun otraBusquedaMuestraSusPropiosItemsYUnFalloSeAvisa() {
        conexionActiva()
        guardarConteoInventario(context, Deposito("02", "Tienda"), listOf(ProductoEscaneado("P003", "Harina exenta", 5)), false, false)
        mostrar("verConteo")
        elegirHoy(0)
        elegirHoy(1)
        compose.onNodeWithText("Buscar Rango").performClick()
        esperarTexto("📋 Conteo #", substring = true)
        compose.onNodeWithContentDescription("Expandir").performClick()
        esperarTexto("Harina exenta")

        // Header and items get the same new number, so they stay linked but fall outside today's
        // range.
        ejecutar("UPDATE DsBarcodeNroConteo_Apk SET FechaE = DATEADD(DAY, -1, FechaE), NumeroD = 'AYER'")
        ejecutar("UPDATE DsBarcodeItemConteo_Apk SET NumeroD = 'AYER'")
        guardarConteoInventario(context, Deposito("01", "Almacén Principal"), listOf(ProductoEscaneado("P001", "Arroz 1 kg", 2)), false, false)
        val numero = consultar("SELECT NumeroD FROM DsBarcodeNroConteo_Apk WHERE NumeroD <> 'AYER'") { it.getString(1) }.single()
        compose.onNodeWithText("Buscar Rango").performClick()
        esperarTexto("📋 Conteo #$numero")
        // Harina exenta was the old count's item, so the items expanded earlier are not carried
        // into the new result.
        compose.onNodeWithText("Harina exenta").assertDoesNotExist()

        ErpStandIn.detener()
        compose.onNodeWithContentDescription("Expandir").performClick()
        // With the server down, loading items must end in a toast starting "❌ Error" and the
        // empty-items text.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.startsWith("❌ Error") == true }
        compose.onNodeWithText("No hay ítems para este conteo.").assertExists()
    }
}
