/*
 * Lets the user pick a date range, looks up the counts in that range in a SQL Server database
 * through the jTDS driver, and shows each one as an expandable card whose item lines can be
 * exported to a PDF. Compose state holds the two date strings and the list of counts. The search
 * button launches buscarConteosPorRango, which does its work on the IO dispatcher and returns a
 * list that is written back to state, and that write triggers recomposition. Each card keeps its
 * own expanded flag and item list, which buscarItemsConteo fills on the card's first expansion
 * using the count's numerod. Both queries read their connection settings from the
 * "conexion_activa" shared preferences, and they give an empty list when a required setting is
 * blank or the query throws.
 */
package com.example.dsbardodeapk

import android.app.DatePickerDialog
import android.content.Context
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File
import java.io.FileOutputStream
import java.sql.DriverManager
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun VerConteoScreen(navController: NavHostController, context: Context) {
    // The composition's context is what the date dialogs, the toasts and all three database and
    // PDF helpers receive.
    val localContext = LocalContext.current
    // This scope is bound to the composition, so leaving the screen cancels any search, item load
    // or PDF write still running, and its result never reaches state.
    val scope = rememberCoroutineScope()
    // Both dates hold the "yyyy-MM-dd" text built by showDatePicker; an empty string means no date
    // has been picked yet, which the search button checks.
    val fechaDesde = remember { mutableStateOf("") }
    val fechaHasta = remember { mutableStateOf("") }
    // Each search replaces the whole list. It is empty before the first search and also when a
    // search fails or finds nothing, so all three cases show the same red message.
    val listaConteos = remember { mutableStateOf<List<Conteo>>(emptyList()) }

    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow navigates to the "home" route.
            IconButton(onClick = { navController.navigate("home") }) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Volver al Menú")
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                "Ver Conteos",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
        // With readOnly set, the keyboard cannot edit the field, so the value only changes through
        // the date picker callback.
        OutlinedTextField(
            value = fechaDesde.value,
            onValueChange = { fechaDesde.value = it },
            label = { Text("Fecha Desde") },
            trailingIcon = {
                IconButton(onClick = {
                    showDatePicker(localContext) { fecha -> fechaDesde.value = fecha }
                }) {
                    Icon(Icons.Default.DateRange, contentDescription = "Seleccionar Fecha")
                }
            },
            readOnly = true,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = fechaHasta.value,
            onValueChange = { fechaHasta.value = it },
            label = { Text("Fecha Hasta") },
            trailingIcon = {
                IconButton(onClick = {
                    showDatePicker(localContext) { fecha -> fechaHasta.value = fecha }
                }) {
                    Icon(Icons.Default.DateRange, contentDescription = "Seleccionar Fecha")
                }
            },
            readOnly = true,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))

        Button(
            onClick = {
                if (fechaDesde.value.isNotEmpty() && fechaHasta.value.isNotEmpty()) {
                    scope.launch {
                        // The query runs on IO inside the helper, and the assignment happens after
                        // it resumes on the scope's dispatcher, so state is written from the UI
                        // side.
                        listaConteos.value = buscarConteosPorRango(localContext, fechaDesde.value, fechaHasta.value)
                    }
                } else {
                    Toast.makeText(localContext, "Seleccione ambas fechas", Toast.LENGTH_SHORT).show()
                }
            },
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(top = 8.dp)
        ) {
            Text("Buscar Rango")
        }

        Spacer(modifier = Modifier.height(16.dp))

        if (listaConteos.value.isEmpty()) {
            Text(
                "No hay registros que mostrar",
                color = Color.Red,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            LazyColumn {
                // Keying by id keeps each card's remembered expanded flag and items tied to the
                // same count when the list changes; ids must be unique within a result because
                // lazy lists reject duplicate keys.
                items(listaConteos.value, key = { it.id }) { conteo ->
                    var expanded by remember { mutableStateOf(false) }
                    // The loaded items are cached per card, so collapsing and re-expanding a card
                    // does not query again.
                    var items by remember { mutableStateOf<List<ItemConteo>>(emptyList()) }

                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        elevation = CardDefaults.cardElevation(4.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "📋 Conteo #${conteo.numerod}",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                    modifier = Modifier.weight(1f)
                                )
                                // A query runs only on expansion while the cached list is empty. A
                                // count with no items, or one whose load failed, therefore queries
                                // again every time it is expanded.
                                IconButton(onClick = {
                                    expanded = !expanded
                                    if (expanded && items.isEmpty()) {
                                        scope.launch {
                                            // numerod is the value that links a count header to
                                            // its rows in the item table.
                                            items = buscarItemsConteo(localContext, conteo.numerod)
                                        }
                                    }
                                }) {
                                    Icon(
                                        if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                        contentDescription = "Expandir"
                                    )
                                }
                            }

                            Text(
                                text = "📅 Fecha: ${conteo.fecha}",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(vertical = 6.dp)
                            )

                            if (expanded) {
                                Spacer(modifier = Modifier.height(8.dp))

                                // This text shows while a load is still in flight and after a
                                // failed load, as well as for a count that truly has no items.
                                if (items.isEmpty()) {
                                    Text("No hay ítems para este conteo.")
                                } else {
                                    Row(modifier = Modifier.fillMaxWidth()) {
                                        Text("Código", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                        Text("Descripción", fontWeight = FontWeight.Bold, modifier = Modifier.weight(2f))
                                        Text("Sist.", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                        Text("Físico", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                        Text("Dif.", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                    }

                                    Spacer(modifier = Modifier.height(4.dp))

                                    // These rows are composed eagerly inside a single lazy item,
                                    // so every line of a count is built at once.
                                    items.forEach { item ->
                                        Row(modifier = Modifier.fillMaxWidth()) {
                                            Text(item.codigo, modifier = Modifier.weight(1f))
                                            Text(item.descripcion, modifier = Modifier.weight(2f))
                                            Text(item.sistema.toString(), modifier = Modifier.weight(1f))
                                            Text(item.fisico.toString(), modifier = Modifier.weight(1f))
                                            Text(
                                                item.diferencia.toString(),
                                                modifier = Modifier.weight(1f),
                                                color = if (item.diferencia != 0.0) Color.Red else Color.Black
                                            )
                                        }
                                    }

                                    Spacer(modifier = Modifier.height(12.dp))

                                    // The button sits in the non-empty branch, so a PDF is only
                                    // written for a count with at least one loaded item.
                                    Button(onClick = {
                                        scope.launch {
                                            generarPDF(localContext, conteo, items)
                                        }
                                    }) {
                                        Text("Generar PDF")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens a platform date dialog preset to today's date and passes the chosen day back as
 * zero-padded "yyyy-MM-dd" text.
 */
fun showDatePicker(context: Context, onDateSelected: (String) -> Unit) {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, and the dialog reports the month the same way, which is why
    // the callback adds one.
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    val datePicker = DatePickerDialog(context, { _, y, m, d ->
        val fecha = String.format("%04d-%02d-%02d", y, m + 1, d)
        onDateSelected(fecha)
    }, year, month, day)
    datePicker.show()
}

/**
 * The whole lookup runs on the IO dispatcher because JDBC calls block.
 */
suspend fun buscarConteosPorRango(context: Context, desde: String, hasta: String): List<Conteo> = withContext(
    Dispatchers.IO) {
    val conteos = mutableListOf<Conteo>()
    try {
        // The port falls back to "1433", SQL Server's default port. The instance name is optional,
        // while address, database, user and password are all required.
        val prefs = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
        val ip = prefs.getString("ip", "") ?: ""
        val db = prefs.getString("db", "") ?: ""
        val user = prefs.getString("user", "") ?: ""
        val pass = prefs.getString("pass", "") ?: ""
        val instancia = prefs.getString("instancia", "") ?: ""
        val puerto = prefs.getString("puerto", "1433") ?: "1433"

        // Missing settings return an empty list without a toast, so the screen shows only the
        // no-records message.
        if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) return@withContext emptyList<Conteo>()

        // When a named instance is set, it is added as jTDS's instance property.
        val url = if (instancia.isNotBlank())
            "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
        else
            "jdbc:jtds:sqlserver://$ip:$puerto/$db"

        // Loading the driver class makes it register with DriverManager before the connection is
        // requested.
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        // use closes the connection even if the query throws. The statement and result set are
        // closed explicitly only on the normal path.
        DriverManager.getConnection(url, user, pass).use { con ->
            val query = "SELECT Id, NumeroD, FechaE FROM DsBarcodeNroConteo_Apk WHERE CONVERT(date, FechaE) BETWEEN ? AND ?"
            val stmt = con.prepareStatement(query)
            stmt.setString(1, desde)
            stmt.setString(2, hasta)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // FechaE is read as text, so the card shows the server's string form of the value.
                conteos.add(Conteo(rs.getInt("Id"), rs.getString("NumeroD"), rs.getString("FechaE")))
            }
            rs.close(); stmt.close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Clearing the list means a failure part-way through reading rows returns nothing rather
        // than a partial list.
        conteos.clear()
        // A Toast has to be shown from the main thread, so only this call switches back.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "❌ Error al buscar conteos: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    conteos
}

/**
 * Uses the same connection settings and early return as the count search, but loads the item lines
 * of one count by its numerod.
 */
suspend fun buscarItemsConteo(context: Context, numerod: String): List<ItemConteo> = withContext(
    Dispatchers.IO) {
    val items = mutableListOf<ItemConteo>()
    try {
        val prefs = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
        val ip = prefs.getString("ip", "") ?: ""
        val db = prefs.getString("db", "") ?: ""
        val user = prefs.getString("user", "") ?: ""
        val pass = prefs.getString("pass", "") ?: ""
        val instancia = prefs.getString("instancia", "") ?: ""
        val puerto = prefs.getString("puerto", "1433") ?: "1433"

        if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) return@withContext emptyList<ItemConteo>()

        val url = if (instancia.isNotBlank())
            "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
        else
            "jdbc:jtds:sqlserver://$ip:$puerto/$db"

        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        DriverManager.getConnection(url, user, pass).use { con ->
            val query = "SELECT CodItem, Descrip, Sistema, Fisico FROM DsBarcodeItemConteo_Apk WHERE NumeroD = ?"
            val stmt = con.prepareStatement(query)
            stmt.setString(1, numerod)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // JDBC getDouble returns 0.0 for SQL NULL, so a missing quantity is treated as
                // zero.
                val sistema = rs.getDouble("Sistema")
                val fisico = rs.getDouble("Fisico")
                // Negative system stock counts as zero for the difference
                val sistemaFinal = if (sistema < 0) 0.0 else sistema
                // For example, sistema 10 and fisico 7 give 3.0, while sistema -2 and fisico 4
                // give 0 - 4 = -4.0.
                val diferencia = sistemaFinal - fisico

                items.add(ItemConteo(
                    rs.getString("CodItem"),
                    rs.getString("Descrip"),
                    sistema,
                    fisico,
                    diferencia
                ))
            }
            rs.close(); stmt.close()
        }
    } catch (e: Exception) {
        // A failed query yields an empty item list, never a partial one, and an error message.
        e.printStackTrace()
        items.clear()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "❌ Error al cargar ítems: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    items
}

/**
 * Renders one count and its items into a single-table PDF on the IO dispatcher, then reports
 * success or failure on the main thread.
 */
suspend fun generarPDF(context: Context, conteo: Conteo, items: List<ItemConteo>) = withContext(
    Dispatchers.IO) {
    try {
        // This is the app-specific documents folder on external storage, which the app can write
        // without a storage permission.
        val carpeta = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        // The file name depends only on numerod, so exporting the same count again overwrites the
        // earlier file.
        val archivo = File(carpeta, "Conteo_${conteo.numerod}.pdf")

        val doc = com.itextpdf.text.Document()
        // The writer ties the document to the output stream, and closing the document later
        // flushes and closes that stream.
        com.itextpdf.text.pdf.PdfWriter.getInstance(doc, FileOutputStream(archivo))
        doc.open()

        val titulo = com.itextpdf.text.Paragraph("📋 Reporte de Conteo")
        titulo.setAlignment(com.itextpdf.text.Paragraph.ALIGN_CENTER)
        doc.add(titulo)

        val subtitulo = com.itextpdf.text.Paragraph(
            "Conteo #${conteo.numerod}   |   Fecha: ${conteo.fecha}"
        )
        subtitulo.setAlignment(com.itextpdf.text.Paragraph.ALIGN_CENTER)
        doc.add(subtitulo)
        // A paragraph holding one space adds a blank line between the subtitle and the table.
        doc.add(com.itextpdf.text.Paragraph(" "))

        val columnas = listOf("Código", "Descripción", "Sistema", "Fisico", "Diferencia")
        val tabla = com.itextpdf.text.pdf.PdfPTable(columnas.size)
        tabla.setWidthPercentage(100f)
        // The widths are relative: 2+6+2+2+2 = 14, so the description takes 6/14, about 43% of the
        // page width, and each other column takes about 14%.
        tabla.setWidths(floatArrayOf(2f, 6f, 2f, 2f, 2f))

        // Header cells are centred and given a grey background, filling the first row of the
        // table.
        columnas.forEach { col ->
            val celda = com.itextpdf.text.pdf.PdfPCell(com.itextpdf.text.Paragraph(col))
            celda.horizontalAlignment = com.itextpdf.text.Element.ALIGN_CENTER
            celda.verticalAlignment = com.itextpdf.text.Element.ALIGN_MIDDLE
            celda.backgroundColor = com.itextpdf.text.BaseColor.LIGHT_GRAY
            tabla.addCell(celda)
        }

        // Each item adds exactly five cells in the same order as columnas, which closes one table
        // row; adding or removing a cell would shift every later row.
        items.forEach { item ->
            val c1 = com.itextpdf.text.pdf.PdfPCell(com.itextpdf.text.Paragraph(item.codigo))
            c1.horizontalAlignment = com.itextpdf.text.Element.ALIGN_CENTER
            c1.verticalAlignment = com.itextpdf.text.Element.ALIGN_MIDDLE
            tabla.addCell(c1)
            val c2 = com.itextpdf.text.pdf.PdfPCell(com.itextpdf.text.Paragraph(item.descripcion))
            c2.horizontalAlignment = com.itextpdf.text.Element.ALIGN_LEFT
            c2.verticalAlignment = com.itextpdf.text.Element.ALIGN_MIDDLE
            tabla.addCell(c2)
            // The numbers use Kotlin's Double text form, so a whole quantity prints as "5.0".
            val c3 = com.itextpdf.text.pdf.PdfPCell(com.itextpdf.text.Paragraph(item.sistema.toString()))
            c3.horizontalAlignment = com.itextpdf.text.Element.ALIGN_CENTER
            c3.verticalAlignment = com.itextpdf.text.Element.ALIGN_MIDDLE
            tabla.addCell(c3)
            val c4 = com.itextpdf.text.pdf.PdfPCell(com.itextpdf.text.Paragraph(item.fisico.toString()))
            c4.horizontalAlignment = com.itextpdf.text.Element.ALIGN_CENTER
            c4.verticalAlignment = com.itextpdf.text.Element.ALIGN_MIDDLE
            tabla.addCell(c4)
            val c5 = com.itextpdf.text.pdf.PdfPCell(com.itextpdf.text.Paragraph(item.diferencia.toString()))
            c5.horizontalAlignment = com.itextpdf.text.Element.ALIGN_CENTER
            c5.verticalAlignment = com.itextpdf.text.Element.ALIGN_MIDDLE
            tabla.addCell(c5)
        }

        doc.add(tabla)
        // The document is closed before the success callback, so the file is complete by the time
        // the user is told about it.
        doc.close()

        withContext(Dispatchers.Main) {
            showPdfGenerated(context, archivo)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            // Any exception, including a failure to open the output file, goes to the error
            // callback on the main thread.
            showPdfError(context, e)
        }
    }
}
