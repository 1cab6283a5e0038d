/*
 * Runs a stock-count screen and stores each count in SQL Server as a pending inventory operation.
 * The user picks an active depósito and enters product codes by typing or scanning. Each code is
 * looked up with cargarProductosDisponiblesEOpi, and the first match is merged into
 * productosEscaneados, where rows can be edited or removed. Procesar calls procesarInventarioOpi,
 * which runs guardarConteoInventarioOpi on the IO dispatcher. That function takes the next number
 * from sacorrelsis and writes one SAOPEI header and one SAITEMOPI line per product in a single
 * transaction. Each database helper reads the "conexion_activa" preferences and opens its own jTDS
 * connection, and results reach the screen through callbacks run on the Main dispatcher, where its
 * state is written.
 */
package com.example.dsbardodeapk

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all screen state in remembered variables and drives four dialogs from boolean flags: edit,
 * delete confirmation, processing and success. Every database call is asynchronous, and the state
 * changes only inside the callbacks, which run on the main thread.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperacionInventarioScreen(navController: NavHostController, context: Context) {

    // Null until a depósito is chosen. While null, the code field, the scan button and Aceptar are
    // disabled, and buscarProducto does nothing.
    var depositoSeleccionado by remember { mutableStateOf<DepositoOpi?>(null) }
    var expandedDeposito by remember { mutableStateOf(false) }
    // Filled once by the first LaunchedEffect. When loading fails it is set to an empty list, so
    // the dropdown opens with no items.
    var listaDepositos by remember { mutableStateOf(listOf<DepositoOpi>()) }
    // Shared by the text field, the scanner callback and buscarProducto. It is cleared after every
    // lookup that returns no error.
    var codigo by remember { mutableStateOf("") }
    // Carries status notes such as "Producto agregado" as well as errors. All of them are shown in
    // red under Aceptar, and null hides the text.
    var mensajeError by remember { mutableStateOf<String?>(null) }
    // Attached to the code field so focus can return there after each lookup, ready for the next
    // entry.
    val requester = remember { FocusRequester() }
    val manager = LocalFocusManager.current

    // Scroll state
    val scrollState = rememberScrollState()

    // Productos escaneados
    var productosEscaneados by remember { mutableStateOf(listOf<ProductoEscaneadoOpi>()) }
    // Snapshot of the row whose Editar button was pressed. Guardar finds the row to change by
    // codProd, so a stale cantidad in this snapshot does not matter.
    var productoEditando by remember { mutableStateOf<ProductoEscaneadoOpi?>(null) }
    // Working copy of the quantity inside the edit dialog. It reaches productosEscaneados only
    // through Guardar, and dismissing the dialog discards it.
    var cantidadTemporal by remember { mutableStateOf(1) }
    var showEditDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Set only from the edit dialog's Eliminar button. The confirmation dialog is composed only
    // while this is non-null.
    var productoAEliminar by remember { mutableStateOf<ProductoEscaneadoOpi?>(null) }
    var mostrarError by remember { mutableStateOf(false) }
    var mostrarAdvertencia by remember { mutableStateOf(false) }
    // Set to true when Procesar is clicked and back to false as soon as procesarInventarioOpi
    // reports back, whether it succeeded or failed.
    var showProcessingDialog by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    // Text returned by guardarConteoInventarioOpi. The success dialog searches it for "Operación
    // en espera" to decide whether to add the extra hint.
    var successMessage by remember { mutableStateOf("") }

    // Cargar depósitos al inicializar
    LaunchedEffect(Unit) {
        // The callback always replaces both values. A failure gives an empty list plus a message,
        // and a success gives the list with a null message, which clears any earlier text.
        cargarDepositosOpi(context) { depositos, error ->
            listaDepositos = depositos
            mensajeError = error
        }
    }

    // Solicitar foco cuando se selecciona un depósito
    LaunchedEffect(depositoSeleccionado) {
        // The effect is keyed on depositoSeleccionado, so it runs again on every new selection and
        // moves focus to the code field, which becomes enabled at the same time.
        if (depositoSeleccionado != null) {
            requester.requestFocus()
        }
    }

    // Busca el código en el depósito seleccionado y lo agrega a la lista o suma una unidad
    fun buscarProducto() {
        // An empty code or a missing depósito returns silently, with no message.
        if (codigo.isNotEmpty() && depositoSeleccionado != null) {
            depositoSeleccionado?.let { deposito ->
                cargarProductosDisponiblesEOpi(
                    context = context,
                    codigo = codigo,
                    codDeposito = deposito.codUbic
                ) { productos, error ->
                    if (error != null) {
                        // On a query error the code stays in the field so the user can retry, and
                        // the list is left unchanged.
                        mensajeError = error
                    } else if (productos.isNotEmpty()) {
                        // The query uses TOP 1, so there is at most one row to take.
                        val producto = productos.first()
                        // Works on a copy and then assigns it back below. Assigning a new list is
                        // what notifies Compose; changing the held list in place would not trigger
                        // recomposition.
                        val listaActualizada = productosEscaneados.toMutableList()

                        // Verificar si ya existe un producto con el mismo código
                        val indice = listaActualizada.indexOfFirst { it.codProd == producto.codProd }

                        // Rows are kept unique by codProd. For example, scanning the same code
                        // three times gives one row with cantidad 1, then 2, then 3, because new
                        // rows start at the data class default of 1.
                        if (indice >= 0) {
                            // Si existe, incrementar la cantidad
                            listaActualizada[indice] =
                                listaActualizada[indice].copy(cantidad = listaActualizada[indice].cantidad + 1)
                            // Reported through mensajeError, so this confirmation appears in the
                            // same red text as an error.
                            mensajeError = "Cantidad actualizada: " + producto.descrip
                        } else {
                            // Si no existe, agregar al final de la lista
                            listaActualizada.add(ProductoEscaneadoOpi(producto.codProd, producto.descrip))
                            mensajeError = "Producto agregado: " + producto.descrip
                        }
                        // Assigning the new list triggers recomposition of the table and makes the
                        // Procesar section visible.
                        productosEscaneados = listaActualizada

                        // Limpiar el campo para el siguiente escaneo
                        codigo = ""
                        // Runs inside the async callback, so it takes effect after the clearFocus
                        // call in the Done action has already run.
                        requester.requestFocus()
                    } else {
                        // Unlike the error branch, a code that is not found is cleared, so the
                        // next scan starts with an empty field.
                        mensajeError = "Producto no encontrado en este depósito"
                        codigo = ""
                        requester.requestFocus()
                    }
                }
            }
        }
    }

    // Launcher para escaneo de código de barras
    val barcodeLauncher =
        rememberLauncherForActivityResult(contract = ScanContract()) { result: ScanIntentResult ->
            if (result.contents != null) {
                // The state write is visible right away to buscarProducto, which reads codigo on
                // the next line within the same snapshot.
                codigo = result.contents
                buscarProducto()
            } else {
                // The scanner returns null contents when the user leaves it without reading a
                // code.
                mensajeError = "Escaneo cancelado"
            }
        }

    // The whole screen, including the product table, scrolls as one column. Rows are built with
    // forEach rather than a lazy list, so every row is composed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(Color.White)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Título y botón Home
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Navigates to the "home" route. Scanned products held in remembered state are not
            // saved anywhere.
            IconButton(
                onClick = { navController.navigate("home") }
            ) {
                Text("Volver", fontSize = 10.sp)
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Operación de Inventario",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Selector de Depósito
        ExposedDropdownMenuBox(
            expanded = expandedDeposito,
            onExpandedChange = { expandedDeposito = it },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Read-only, so the empty onValueChange never receives input. The field only shows the
            // chosen description, and an empty string when nothing is chosen.
            OutlinedTextField(
                value = depositoSeleccionado?.descrip ?: "",
                onValueChange = { },
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { Text("Depósito") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedDeposito) }
            )

            // Choosing another depósito does not clear productosEscaneados. Procesar writes the
            // whole list under whichever depósito is selected when it is clicked.
            ExposedDropdownMenu(
                expanded = expandedDeposito,
                onDismissRequest = { expandedDeposito = false }
            ) {
                listaDepositos.forEach { deposito ->
                    DropdownMenuItem(
                        text = { Text(deposito.descrip) },
                        onClick = {
                            depositoSeleccionado = deposito
                            expandedDeposito = false
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Campo de código y botón de escaneo
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Pressing Done starts the asynchronous lookup and then clears focus at once. The
            // lookup's callback requests focus again when it finishes.
            OutlinedTextField(
                value = codigo,
                onValueChange = { codigo = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(requester),
                enabled = depositoSeleccionado != null,
                label = { Text("Código de producto") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    buscarProducto()
                    manager.clearFocus()
                }),
                singleLine = true
            )
            Spacer(modifier = Modifier.width(8.dp))
            IconButton(
                onClick = {
                    if (depositoSeleccionado != null) {
                        // Scanner settings for the zxing-based ScanOptions: a prompt text, a beep
                        // on read, a fixed orientation, and a captured barcode image.
                        val options = ScanOptions().apply {
                            setPrompt("Coloca el código de barras dentro del recuadro")
                            setBeepEnabled(true)
                            setOrientationLocked(true)
                            setBarcodeImageEnabled(true)
                        }
                        // The scanned text comes back through the barcodeLauncher callback, which
                        // sets codigo and runs the same lookup as typing.
                        barcodeLauncher.launch(options)
                    } else {
                        mensajeError = "Debe seleccionar un depósito"
                    }
                },
                enabled = depositoSeleccionado != null
            ) {
                Text("Escanear", fontSize = 9.sp)
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Botón Aceptar
        Button(
            onClick = {
                buscarProducto()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = depositoSeleccionado != null && codigo.isNotEmpty(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Aceptar")
        }

        // Mensaje de error
        mensajeError?.let { texto ->
            Spacer(modifier = Modifier.height(12.dp))
            // Status messages and errors share this red text. A successful save does not set it;
            // that result goes to the success dialog instead.
            Text(
                text = texto,
                modifier = Modifier.fillMaxWidth(),
                color = Color.Red,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Sección de productos escaneados
        if (productosEscaneados.isNotEmpty()) {
            // Everything below is composed only while at least one product has been scanned.
            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "Productos Escaneados",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Cabecera de la tabla
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.LightGray)
                    .padding(8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // The column weights add up to 1.0. Data rows share their width with a fixed 40 dp
                // Editar button that the header lacks, so the header columns are slightly wider
                // than the data columns below them.
                Text("Código", modifier = Modifier.weight(0.35f), fontWeight = FontWeight.Bold)
                Text("Descripción", modifier = Modifier.weight(0.50f), fontWeight = FontWeight.Bold)
                Text("Cant.", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
            }

            // Filas de productos
            productosEscaneados.forEach { producto ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(producto.codProd, modifier = Modifier.weight(0.35f), fontSize = 14.sp)
                    // maxLines = 1 cuts long descriptions so every row keeps one line of height.
                    Text(producto.descrip, modifier = Modifier.weight(0.50f), fontSize = 14.sp, maxLines = 1)
                    Text(producto.cantidad.toString(), modifier = Modifier.weight(0.15f), fontSize = 14.sp, textAlign = TextAlign.Center)
                    // Copies the row into productoEditando and its quantity into cantidadTemporal
                    // before opening the dialog, so the dialog starts from the current count.
                    IconButton(
                        onClick = {
                            productoEditando = producto
                            cantidadTemporal = producto.cantidad
                            showEditDialog = true
                        },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Text("Editar", fontSize = 10.sp)
                    }
                }
                // Draws a one-dp line below every product row.
                Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Botón Procesar
            val puedeEliminar = productosEscaneados.isNotEmpty()

            // If no depósito is selected, procesarInventarioOpi reports (false, null). The else
            // branch below then turns that into "Error al procesar inventario".
            Button(
                onClick = {
                    showProcessingDialog = true
                    procesarInventarioOpi(
                        context = context,
                        deposito = depositoSeleccionado,
                        productos = productosEscaneados
                    ) { success, message ->
                        showProcessingDialog = false
                        // A null message on success falls back to the default text. In practice
                        // guardarConteoInventarioOpi always returns a non-null message.
                        if (success) {
                            successMessage = message ?: "Inventario procesado correctamente"
                            showSuccessDialog = true
                            // The list is cleared only after a successful commit. On failure it is
                            // kept so the user can press Procesar again.
                            productosEscaneados = emptyList() // Limpiar lista después de éxito
                        } else {
                            // A failure does not open a dialog; the message appears in the red
                            // status text under Aceptar.
                            mensajeError = message ?: "Error al procesar inventario"
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = puedeEliminar,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Procesar")
            }
        }
    }

    // Diálogo para editar cantidad
    if (showEditDialog && productoEditando != null) {
        // Dismissing the dialog only hides it. cantidadTemporal is not written back to the list.
        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Moves the row to the delete-confirmation flow and closes this dialog first,
                    // so only one dialog is open at a time.
                    Button(
                        onClick = {
                            productoAEliminar = productoEditando
                            showEditDialog = false
                            showDeleteConfirm = true
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Red,
                            contentColor = Color.White
                        )
                    ) {
                        Text("Eliminar")
                    }

                    Button(onClick = {
                            productosEscaneados = productosEscaneados.map {
                                // codProd is unique in the list because of the merge in
                                // buscarProducto, so at most one row gets the new quantity.
                                if (it.codProd == (productoEditando?.codProd ?: ""))
                                    it.copy(cantidad = cantidadTemporal)
                                else
                                    it
                            }
                            showEditDialog = false
                        }
                    ) {
                        Text("Guardar")
                    }
                }
            },
            title = { Text("Editar cantidad") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Producto: ${productoEditando?.descrip}")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Código: ${productoEditando?.codProd}")

                    Spacer(modifier = Modifier.height(16.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // The minus button stops at 1. From a value of 2, one press gives 1 and
                        // further presses do nothing.
                        IconButton(
                            onClick = {
                                if (cantidadTemporal > 1) cantidadTemporal--
                            },
                            modifier = Modifier.size(48.dp)
                        ) {
                            Text("-")
                        }

                        // The field shows cantidadTemporal, so rejected input is simply not shown.
                        // With 5, typing "5a" keeps 5. Deleting the text sets 0, shown as "0", and
                        // typing 7 after it gives "07", which toIntOrNull reads as 7.
                        OutlinedTextField(
                            value = cantidadTemporal.toString(),
                            onValueChange = {
                                val nueva = it.toIntOrNull()
                                if (nueva != null && nueva >= 1) {
                                    cantidadTemporal = nueva
                                } else if (it.isEmpty()) {
                                    cantidadTemporal = 0
                                }
                            },
                            modifier = Modifier
                                .width(100.dp)
                                .height(60.dp),
                            textStyle = LocalTextStyle.current.copy(
                                textAlign = TextAlign.Center,
                                fontSize = 24.sp
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { }
                            ),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            singleLine = true
                        )

                        // The plus button has no upper limit.
                        IconButton(
                            onClick = { cantidadTemporal++ },
                            modifier = Modifier.size(48.dp)
                        ) {
                            Text("+")
                        }
                    }
                }
            }
        )
    }

    // Diálogo de confirmación para eliminar
    if (showDeleteConfirm && productoAEliminar != null) {
        // The dialog shows only while both flag and target are set. Cancel or dismiss closes it
        // and leaves the list as it was.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("Confirmar eliminación") }
            ,confirmButton = {
                Button(onClick = {
                    productosEscaneados = productosEscaneados.filterNot {
                        // Removes the row by codProd, which is unique in the list. The status text
                        // is cleared so an old "Producto agregado" note does not stay on screen.
                        it.codProd == (productoAEliminar?.codProd ?: "")
                    }
                    showDeleteConfirm = false
                    mensajeError = null
                }
                 , colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    )
                )
                {
                    Text("Eliminar")

                }
            },
            dismissButton = {
                Button(onClick = { showDeleteConfirm = false }) {
                    Text("Cancelar")

                }
            },
            text = {
                Text("¿Estás seguro de eliminar el producto ${productoAEliminar?.descrip}?")
            },
        )
    }

    // Diálogo mientras se procesa el inventario
    if (showProcessingDialog) {
        // Uses the content-slot overload with an empty dismiss handler, so back presses and
        // outside taps do not close it. It goes away only when the processing callback sets the
        // flag to false.
        AlertDialog(onDismissRequest = { }) {
            Text("Procesando inventario...")
        }
    }

    // Diálogo de éxito
    if (showSuccessDialog) {
        // Shown only after a successful commit. Both the button and dismissing the dialog just
        // hide it.
        AlertDialog(
            onDismissRequest = { showSuccessDialog = false },
            confirmButton = {
                Button(onClick = { showSuccessDialog = false },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        contentColor = Color.White
                    )
                ) {
                    Text("Cerrar")
                }
            },
            title = { Text("Operación exitosa") },
            text ={
                Column(horizontalAlignment = Alignment.Start) {

                    Text(
                        text = successMessage,
                        modifier = Modifier.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(modifier = Modifier.height( 8.dp))

                    // guardarConteoInventarioOpi puts "Operación en espera" in its message when an
                    // operation number was assigned. The hint depends on that exact text.
                    if (successMessage.contains("Operación en espera")) {
                        Text(
                            "Puede continuar con el proceso de ajuste en el sistema principal.",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                }
            },
        )
    }
}
/**
 * Runs the database save off the main thread and hands the outcome to onComplete on Main. A null
 * depósito reports (false, null), and a thrown exception reports (false, "Error: …").
 */
fun procesarInventarioOpi(
    context: Context,
    deposito: DepositoOpi?,
    productos: List<ProductoEscaneadoOpi>,
    onComplete: (Boolean, String?) -> Unit
) {
    // Each call creates its own scope on the IO dispatcher. The JDBC work below blocks that thread
    // until it finishes.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // The ?: branch covers a null depósito, and the connection is never opened in that
            // case.
            deposito?.let {
                val (success, message) = guardarConteoInventarioOpi(
                    context = context,
                    deposito = it,
                    productos = productos
                )

                withContext(Dispatchers.Main) {
                    onComplete(success, message)
                }
            } ?: withContext(Dispatchers.Main) {
                onComplete(false, null)
            }
        } catch (e: Exception) {
            // guardarConteoInventarioOpi catches its own exceptions and returns a pair. This catch
            // only sees exceptions thrown outside that function, such as from the context switch.
            withContext(Dispatchers.Main) {
                onComplete(false, "Error: ${e.message}")
            }
        }
    }
}
// Función para obtener la existencia del sistema
fun obtenerExistenciaSistemaOpi(connection: Connection, codProd: String, codUbic: String): Double {
    // Reads the first Existen row for the product and location on the caller's connection, so it
    // runs inside the caller's open transaction. It returns 0.0 when there is no row.
    return try {
        val stmt = connection.prepareStatement(
            "SELECT Existen FROM SAEXIS WHERE CodProd = ? AND CodUbic = ?"
        )
        stmt.setString(1, codProd)
        stmt.setString(2, codUbic)
        val rs = stmt.executeQuery()

        if (rs.next()) {
            rs.getDouble("Existen")
        } else {
            0.0
        }
    } catch (e: Exception) {
        // Any SQL failure is printed and turned into 0.0, which the caller cannot tell apart from
        // a real zero stock.
        e.printStackTrace()
        0.0
    }
}

// Función para guardar el inventario con operación en SAOPEI
fun guardarConteoInventarioOpi(
    context: Context,
    deposito: DepositoOpi,
    productos: List<ProductoEscaneadoOpi>
): Pair<Boolean, String> {
    // Connection parameters; the port falls back to 1433 when no value is saved.
    var ip = ""
    var puerto = "1433"
    var db = ""
    var usuario = ""
    var password = ""
    var instancia = ""
    var connection: Connection? = null

    try {
        // All database helpers in this file read the same "conexion_activa" preference keys: ip,
        // db, user, pass, instancia and puerto.
        val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
        ip = sharedPref.getString("ip", "") ?: ""
        db = sharedPref.getString("db", "") ?: ""
        usuario = sharedPref.getString("user", "") ?: ""
        password = sharedPref.getString("pass", "") ?: ""
        instancia = sharedPref.getString("instancia", "") ?: ""
        puerto = sharedPref.getString("puerto", "1433") ?: "1433"

        // ip, db, user and pass are required, while instancia and puerto are optional. Returning
        // here goes through finally, where closing a null connection does nothing.
        if (ip.isBlank() || db.isBlank() || usuario.isBlank() || password.isBlank()) {
            return Pair(false, "Error: Parámetros de conexión no configurados")
        }

        // A non-blank instancia adds ";instance=…" to the URL, so a named SQL Server instance can
        // be reached by name as well as by host, port and database.
        val url = if (instancia.isNotBlank()) {
            "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
        } else {
            "jdbc:jtds:sqlserver://$ip:$puerto/$db"
        }

        // Loads the jTDS driver class so that DriverManager can resolve the jtds URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        connection = DriverManager.getConnection(url, usuario, password)
        // Turns off auto-commit so the counter update, the header and all item lines are committed
        // together or rolled back together.
        connection.autoCommit = false

        var numeroOperacion = ""

        try {
            // 1. Obtener correlativo para la operación (SAOPEI)
            val correlStmt = connection.prepareStatement(
                "SELECT ValueInt, LenCorrel \n" +
                        "FROM sacorrelsis WITH (UPDLOCK, HOLDLOCK) \n" +
                        "WHERE FieldName = 'PrxOpIEsp'"
            )
            val correlRs = correlStmt.executeQuery()

            // Only the first PrxOpIEsp row is used. When there is none, it is created with
            // LenCorrel 10. The row stays locked until the commit, so another device waits for
            // this number instead of reading it too.
            if (correlRs.next()) {
                // Only the first row is read. Its ValueInt is the last number used, and LenCorrel
                // is the width the new number is padded to.
                val valorActual = correlRs.getInt("ValueInt")
                val longitudCorrel = correlRs.getInt("LenCorrel")

                // Incrementar el correlativo
                val nuevoValor = valorActual + 1

                // Formatear el número con ceros a la izquierda según LenCorrel
                numeroOperacion = nuevoValor.toString().padStart(longitudCorrel, '0')

                // Actualizar tabla sacorrelsis
                val updateCorrelStmt = connection.prepareStatement(
                    "UPDATE sacorrelsis \n" +
                            "SET ValueInt = ? \n" +
                            "WHERE FieldName = 'PrxOpIEsp'"
                )
                updateCorrelStmt.setInt(1, nuevoValor)
                // The WHERE clause matches by FieldName, so every PrxOpIEsp row receives the new
                // value, not only the row that was read.
                updateCorrelStmt.executeUpdate()

            } else {
                // Si no existe el registro, crearlo
                val insertCorrelStmt = connection.prepareStatement(
                    "INSERT INTO sacorrelsis (FieldName, ValueInt, LenCorrel)\n" +
                            "VALUES ('PrxOpIEsp', 1, 10)"
                )
                insertCorrelStmt.executeUpdate()
                // Matches the inserted row: value 1 padded to width 10 gives "0000000001".
                numeroOperacion = "1".padStart(10, '0')
            }

            // 2. Insertar operación en SAOPEI con el número de operación obtenido
            val insertSaopeiStmt = connection.prepareStatement(
                "INSERT INTO SAOPEI (CodSucu, TipoOpi, NumeroD, CodEsta, CodUbic, Signo, FechaT, FechaE, CodUsua, Autori, Respon, Monto)\n" +
                        "VALUES ('00000', 'R', ?, 'APK', ?, 0, GETDATE(), GETDATE(), ?, '', '', 0)"
            )
            insertSaopeiStmt.setString(1, numeroOperacion)
            insertSaopeiStmt.setString(2, deposito.codUbic)
            insertSaopeiStmt.setString(3, "001") // Usuario fijo
            // The header shares NumeroD with the item lines below, which tie them to this
            // operation.
            insertSaopeiStmt.executeUpdate()

            // 3. Insertar items en SAITEMOPI
            val insertSaitemStmt = connection.prepareStatement(
                "INSERT INTO SAITEMOPI (CodSucu, TipoOpi, NumeroD, NroLinea, CodItem, CodUbic, Descrip1, Cantidad, ExistAnt, Costo, TotalItem, FechaE, FechaL)\n" +
                        "VALUES ('00000', 'R', ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), GETDATE())"
            )

            // Line numbers follow the order of the scanned list and start at 1.
            var nroLinea = 0
            for (producto in productos) {
                nroLinea++

                // Obtener la existencia actual del sistema para este producto en este depósito
                val existenciaSistema = obtenerExistenciaSistemaOpi(connection, producto.codProd, deposito.codUbic)

                // Obtener el costo del producto
                val costo = obtenerCostoProductoOpi(connection, producto.codProd)
                // Example: a counted quantity of 3 at a cost of 12.5 gives a TotalItem of 37.5. A
                // missing cost gives 0.0.
                val totalItem = producto.cantidad * costo

                insertSaitemStmt.setString(1, numeroOperacion)
                insertSaitemStmt.setInt(2, nroLinea)
                insertSaitemStmt.setString(3, producto.codProd)
                insertSaitemStmt.setString(4, deposito.codUbic)
                insertSaitemStmt.setString(5, producto.descrip)
                // Cantidad is the counted quantity from the screen, stored as an integer, while
                // ExistAnt keeps the system stock next to it.
                insertSaitemStmt.setInt(6, producto.cantidad)
                insertSaitemStmt.setDouble(7, existenciaSistema)
                insertSaitemStmt.setDouble(8, costo)
                insertSaitemStmt.setDouble(9, totalItem)
                insertSaitemStmt.addBatch()
            }

            // Sends every queued item line in one batch. Any failure in it falls into the rollback
            // below.
            insertSaitemStmt.executeBatch()

        } catch (e: Exception) {
            // The rollback also undoes the counter change, so a failed attempt does not use up a
            // number. The rethrown exception reaches the outer catch, which reports "❌ Error:
            // Error al crear operación de inventario: …".
            connection.rollback()
            e.printStackTrace()
            throw Exception("Error al crear operación de inventario: ${e.message}")
        }

        // The commit makes the counter, header and items visible together and releases the
        // sacorrelsis lock.
        connection.commit()

        // Both counter branches set numeroOperacion before this point. The "Operación en espera"
        // text checked by the success dialog comes from here.
        val mensaje = if (numeroOperacion.isNotEmpty()) {
            "✅ Inventario procesado correctamente\n\n📋 Operación en espera: $numeroOperacion"
        } else {
            "✅ Inventario procesado correctamente"
        }

        return Pair(true, mensaje)

    } catch (e: Exception) {
        e.printStackTrace()
        // Every exception, including one from the commit, becomes a false result with a message
        // instead of being thrown to the caller.
        return Pair(false, "❌ Error: ${e.message ?: "Error desconocido al procesar el inventario"}")
    } finally {
        // Runs on every return path, including the early return for missing parameters.
        connection?.close()
    }
}

// Función auxiliar para obtener el costo del producto
fun obtenerCostoProductoOpi(connection: Connection, codProd: String): Double {
    // Returns CostAct for the product, or 0.0 when there is no row or the query fails, in which
    // case the item's TotalItem is 0.
    return try {
        val stmt = connection.prepareStatement(
            "SELECT CostAct FROM VW_ADM_PRODUCTOS WHERE CodProd = ?"
        )
        stmt.setString(1, codProd)
        val rs = stmt.executeQuery()

        if (rs.next()) {
            rs.getDouble("CostAct")
        } else {
            0.0
        }
    } catch (e: Exception) {
        e.printStackTrace()
        0.0
    }
}
// Producto devuelto por la búsqueda por código
data class ProductoCBCOpi(
    val codProd: String,
    val descrip: String,
    val categoria: String,
    val costAct: String,
    val costPro: String,
    val costAnt: String,
    val precio1: String,
    val p1Bruto: String,
    val precio2: String,
    val p2Bruto: String,
    val precio3: String,
    val p3Bruto: String,
    val existen: String,
    val codAlternos: List<ExistenciaDepositoCBCOpi>
)
// Función para cargar productos
fun cargarProductosDisponiblesEOpi(
    context: Context,
    codigo: String,
    codDeposito: String,
    onResult: (List<ProductoCBCOpi>, String?) -> Unit
) {
    /**
     * Uses the same connection setup as guardarConteoInventarioOpi but leaves auto-commit on,
     * since it only reads.
     */
    CoroutineScope(Dispatchers.IO).launch {
        var ip = ""
        var puerto = "1433"
        var db = ""
        var usuario = ""
        var password = ""
        var instancia = ""
        var connection: Connection? = null

        try {
            val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
            ip = sharedPref.getString("ip", "") ?: ""
            db = sharedPref.getString("db", "") ?: ""
            usuario = sharedPref.getString("user", "") ?: ""
            password = sharedPref.getString("pass", "") ?: ""
            instancia = sharedPref.getString("instancia", "") ?: ""
            puerto = sharedPref.getString("puerto", "1433") ?: "1433"

            // Missing parameters are reported through the callback with an empty list, and
            // return@launch ends the coroutine without connecting.
            if (ip.isBlank() || db.isBlank() || usuario.isBlank() || password.isBlank()) {
                withContext(Dispatchers.Main) {
                    onResult(emptyList(), "Error: Parámetros de conexión no configurados")
                }
                return@launch
            }

            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db"
            }

            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            connection = DriverManager.getConnection(url, usuario, password)

            // The barcode is matched against either SACODBAR.CodAlte or P.CodProd, so it is bound
            // twice. The left join finds a product with no SACODBAR row by its own CodProd; one
            // with no SAEXIS row for this depósito is not found. TOP 1 has no ORDER BY, so when
            // several rows match, the query does not fix which one comes back.
            val query = """
SELECT TOP 1 
    P.CodProd,
    P.Descrip,
    I.Descrip as Categoria,
    P.CostAct,
    P.CostPro,
    P.CostAnt,
    P.Precio1,
    P.Precio2,
    P.Precio3,
    P.Existen,
    CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio1, 1, 0, 0) ELSE 0 END AS MTOTAX1,
    CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio2, 1, 0, 0) ELSE 0 END AS MTOTAX2,
    CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio3, 1, 0, 0) ELSE 0 END AS MTOTax3
FROM VW_ADM_PRODUCTOS P
JOIN SAINSTA I ON P.CodInst = I.CodInst
LEFT JOIN SACODBAR C ON P.CODPROD = C.CODPROD
JOIN SAEXIS E ON P.CODPROD = E.CodProd
WHERE P.EsEnser = 0 
  AND P.Activo > 0
  AND (C.CodAlte = ? OR P.CodProd = ?)
  AND E.CodUbic = ? 
            """.trimIndent()

            val stmt = connection.prepareStatement(query)
            stmt.setString(1, codigo)
            stmt.setString(2, codigo)
            // The first two parameters both receive the scanned code; the third limits matches to
            // the selected depósito.
            stmt.setString(3, codDeposito)

            val rs = stmt.executeQuery()
            val productos = mutableListOf<ProductoCBCOpi>()

            // TOP 1 limits this loop to at most one pass.
            while (rs.next()) {
                // This screen reads only codProd and descrip.
                productos.add(
                    ProductoCBCOpi(
                        codProd = rs.getString("CodProd"),
                        descrip = rs.getString("Descrip"),
                        categoria = rs.getString("Categoria"),
                        costAct = rs.getString("CostAct"),
                        costPro = rs.getString("CostPro"),
                        costAnt = rs.getString("CostAnt"),
                        precio1 = rs.getString("Precio1"),
                        p1Bruto = rs.getString("MTOTAX1"),
                        precio2 = rs.getString("Precio2"),
                        p2Bruto = rs.getString("MTOTAX2"),
                        precio3 = rs.getString("Precio3"),
                        p3Bruto = rs.getString("MTOTax3"),
                        existen = rs.getString("Existen"),
                        codAlternos = emptyList()
                    )
                )
            }

            // The connection is closed before the callback on both paths, here on success and in
            // the catch on failure.
            connection.close()

            withContext(Dispatchers.Main) {
                onResult(productos, null)
            }

        } catch (e: Exception) {
            connection?.close()
            withContext(Dispatchers.Main) {
                onResult(emptyList(), "Error al buscar producto: ${e.message}")
            }
        }
    }
}
/**
 * codUbic is the key passed to the stock query and written as CodUbic; descrip is only for
 * display.
 */
data class DepositoOpi(
    val codUbic: String,
    val descrip: String
)
/**
 * New rows start at cantidad 1 through the default, which is what the merge in buscarProducto
 * relies on for a first scan.
 */
data class ProductoEscaneadoOpi(
    val codProd: String,
    val descrip: String,
    val cantidad: Int = 1
)
// Función para cargar depósitos
fun cargarDepositosOpi(
    context: Context,
    onResult: (List<DepositoOpi>, String?) -> Unit
) {
    /**
     * Loads the depósito list through the same connection setup as the other helpers and returns
     * an empty list with a message on any failure.
     */
    CoroutineScope(Dispatchers.IO).launch {
        var ip = ""
        var puerto = "1433"
        var db = ""
        var usuario = ""
        var password = ""
        var instancia = ""
        var connection: Connection? = null

        try {
            val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
            ip = sharedPref.getString("ip", "") ?: ""
            db = sharedPref.getString("db", "") ?: ""
            usuario = sharedPref.getString("user", "") ?: ""
            password = sharedPref.getString("pass", "") ?: ""
            instancia = sharedPref.getString("instancia", "") ?: ""
            puerto = sharedPref.getString("puerto", "1433") ?: "1433"

            if (ip.isBlank() || db.isBlank() || usuario.isBlank() || password.isBlank()) {
                withContext(Dispatchers.Main) {
                    onResult(emptyList(), "Error: Parámetros de conexión no configurados")
                }
                return@launch
            }

            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db"
            }

            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            connection = DriverManager.getConnection(url, usuario, password)

            // Only depósitos whose Activo value is '1' are listed, in order of Descrip, which is
            // the order they appear in the dropdown.
            val query = """SELECT CodUbic, Descrip
FROM SADEPO
WHERE Activo='1'
ORDER BY Descrip""".trimIndent()

            val stmt = connection.prepareStatement(query)
            val rs = stmt.executeQuery()
            val depositos = mutableListOf<DepositoOpi>()

            while (rs.next()) {
                depositos.add(
                    DepositoOpi(
                        codUbic = rs.getString("CodUbic"),
                        descrip = rs.getString("Descrip")
                    )
                )
            }

            // Closed before switching to Main, so the connection is not held while the UI updates.
            connection.close()

            withContext(Dispatchers.Main) {
                onResult(depositos, null)
            }

        } catch (e: Exception) {
            // The connection is null here if the failure happened before it was opened; the safe
            // call then skips the close.
            connection?.close()
            withContext(Dispatchers.Main) {
                onResult(emptyList(), "Error al cargar depósitos: ${e.message}")
            }
        }
    }
}
