/*
 * Runs an inventory count screen against a SQL Server database reached over jTDS, with connection
 * settings read from the "conexion_activa" preferences on every call. When the screen opens,
 * cargarDepositos fills the deposit dropdown. The code field, the camera button and the search
 * button stay disabled until a deposit is picked. Each typed or scanned code goes through
 * cargarProductosDisponiblesE, and a match is merged into the in-memory productos list, one row
 * per codProd. Processing passes that list to procesarInventario, which calls
 * guardarConteoInventario on an IO thread. That call writes the count, and optionally a pending
 * operation, in one transaction, then reports back on Main so the screen can clear the list.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All screen state lives in plain remember slots, not rememberSaveable. It lasts only while this
 * composable stays in the composition, and every callback below changes it by assigning a new
 * value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConteoInventarioScreen(navController: NavHostController, context: Context) {
    // Stays null until the user picks a deposit. Every input that needs a deposit checks this
    // value, and buscarProducto stops with an error while it is null.
    var depositoSeleccionado by remember { mutableStateOf<Deposito?>(null) }
    var isDropdownExpanded by remember { mutableStateOf(false) }
    // Starts empty and is replaced once by the loader's callback. On a loading error it stays
    // empty, so the dropdown opens with no items.
    var depositos by remember { mutableStateOf<List<Deposito>>(emptyList()) }
    // Holds the text of the code field and also receives scanner results. A search does not clear
    // it, so searching again with the same text adds one more unit to the same row.
    var codigoCantidad by remember { mutableStateOf("") }
    // A null value hides the red message under the search button. A successful search and a
    // confirmed delete clear it, and failures from any flow overwrite it.
    var mensajeError by remember { mutableStateOf<String?>(null) }
    // Attached to the code field so focus can return there after a deposit is picked and after
    // each successful search, ready for the next scan.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // The scanned rows shown in the table. buscarProducto keeps at most one row per codProd. Each
    // change builds a new list instead of mutating this one, so Compose sees the new value and
    // redraws.
    var productos by remember { mutableStateOf<List<ProductoEscaneado>>(emptyList()) }
    // Snapshot of the row opened in the quantity dialog. Edits go to cantidad and reach productos
    // only when Aceptar is pressed.
    var productoSeleccionado by remember { mutableStateOf<ProductoEscaneado?>(null) }
    // Working quantity inside the dialog. It is seeded from the row when the dialog opens, and the
    // minus button never takes it below 1.
    var cantidad by remember { mutableStateOf(1) }
    var showQuantityDialog by remember { mutableStateOf(false) }
    // The delete confirmation is a separate dialog. productoParaEliminar carries the row over to
    // it from the quantity dialog.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var productoParaEliminar by remember { mutableStateOf<ProductoEscaneado?>(null) }
    // Bound to the checkbox and passed to procesarInventario as the flag that creates a pending
    // inventory operation.
    var crearOperacionInventario by remember { mutableStateOf(false) }
    // Passed through as ajustarCeroNoEscaneados. guardarConteoInventario zeroes unscanned stock
    // only when this flag and crearOperacionInventario are both true.
    var ajustarConCeroGlobal by remember { mutableStateOf(false) }

    // Estados para el loading y mensajes de éxito
    var isLoading by remember { mutableStateOf(false) }
    // Set only after a successful save. successMessage holds the text built by
    // guardarConteoInventario, which decides whether the operation hint appears.
    var showSuccessDialog by remember { mutableStateOf(false) }
    var successMessage by remember { mutableStateOf("") }

    // Busca el código en el depósito seleccionado y agrega el producto a la lista
    fun buscarProducto() {
        // Copied into a local val because a delegated state var cannot be smart-cast. After the
        // null check, deposito is known to be non-null.
        val deposito = depositoSeleccionado
        if (deposito == null) {
            mensajeError = "Error: No hay depósito seleccionado"
            return
        }

        // Runs the query off the main thread. The lambda runs later on Main, so the state writes
        // inside it are safe for Compose. The deposit is passed by its codUbic, so only stock rows
        // of that deposit can match.
        cargarProductosDisponiblesE(context, codigoCantidad, deposito.codUbic) { lista, error ->
            if (lista.isNotEmpty()) {
                // The query is capped at one row, so the first element is the only possible match.
                val producto = lista[0]
                // A new row starts at one unit, matching the ProductoEscaneado default.
                val nuevoProducto = ProductoEscaneado(
                    codProd = producto.codProd,
                    descrip = producto.descrip,
                    cantidad = 1
                )
                // A product already in the list gets one more unit instead of a second row
                productos = if (productos.any { it.codProd == producto.codProd }) {
                    // Example: with rows A(2) and B(1), a second scan of A yields A(3) and B(1),
                    // and the row order is unchanged.
                    productos.map { if (it.codProd == producto.codProd) it.copy(cantidad = it.cantidad + 1) else it }
                } else {
                    // New products go to the end, so the table lists them in first-scan order.
                    productos + nuevoProducto
                }
                mensajeError = null
                // Returns focus to the code field so a hardware scanner or the keyboard can enter
                // the next code at once.
                focusRequester.requestFocus()
            } else {
                // An empty list with an empty message means the query ran and found nothing.
                // ifEmpty then gives the not-found text. Connection errors arrive with their own
                // text.
                mensajeError = error.ifEmpty { "Producto no encontrado" }
            }
        }
    }

    // Cargar depósitos al iniciar
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the screen enters the composition, not on
        // every recomposition.
        cargarDepositos(context) { lista, error ->
            if (error.isNotEmpty()) {
                mensajeError = error
            } else {
                depositos = lista
            }
        }
    }

    // Focus en el campo de código cuando se selecciona un depósito
    LaunchedEffect(depositoSeleccionado) {
        // Keyed on the selected deposit, so it runs again on each change. The null check skips the
        // first run, before any deposit is picked.
        if (depositoSeleccionado != null) {
            focusRequester.requestFocus()
        }
    }

    // BarcodeLauncher para escanear código
    val barcodeLauncher = rememberLauncherForActivityResult(contract = ScanContract()) { result: ScanIntentResult ->
        if (result.contents != null) {
            // codigoCantidad is a state delegate, so buscarProducto reads the value just assigned.
            // The scanned code is searched at once, with no extra key press.
            codigoCantidad = result.contents
            buscarProducto()
        } else {
            // ScanContract reports a backed-out or failed scan as null contents, which is shown as
            // a cancel message.
            mensajeError = "Escaneo cancelado"
        }
    }

    // Padding comes before background in the modifier chain, so only the area inside the 16dp
    // margin is painted white. The scroll keeps the long table reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(Color.White)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Fila con el ícono de retroceso y el título
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // navigate adds the "home" destination to the back stack rather than popping back to
            // it.
            IconButton(onClick = { navController.navigate("home") }) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowLeft,
                    contentDescription = "Volver",
                    tint = Color.DarkGray
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Conteo de Inventario",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Select de Depósitos
        ExposedDropdownMenuBox(
            expanded = isDropdownExpanded,
            onExpandedChange = { isDropdownExpanded = it },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The field is read-only and ignores edits. It only shows the chosen deposit's
            // description. menuAnchor ties it to the dropdown so a tap toggles the menu and the
            // menu opens below it.
            OutlinedTextField(
                value = depositoSeleccionado?.descrip ?: "",
                onValueChange = {},
                readOnly = true,
                label = { Text("Depósito") },
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isDropdownExpanded) }
            )
            // Called from the ExposedDropdownMenuBox scope, so it lines up with and matches the
            // width of the anchored field above.
            ExposedDropdownMenu(
                expanded = isDropdownExpanded,
                onDismissRequest = { isDropdownExpanded = false }
            ) {
                // Picking an item stores the whole Deposito and closes the menu. The keyed
                // LaunchedEffect then moves focus to the code field.
                depositos.forEach { deposito ->
                    DropdownMenuItem(
                        text = { Text(deposito.descrip) },
                        onClick = {
                            depositoSeleccionado = deposito
                            isDropdownExpanded = false
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Campo de texto para código con botón de cámara
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Enabled only once a deposit is chosen. The keyboard's Done action starts the search
            // and clears focus. The search callback later asks for focus again on success.
            OutlinedTextField(
                value = codigoCantidad,
                onValueChange = { codigoCantidad = it },
                label = { Text("Código") },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                singleLine = true,
                enabled = depositoSeleccionado != null,
                keyboardOptions = KeyboardOptions.Default.copy(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        buscarProducto()
                        focusManager.clearFocus()
                    }
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            IconButton(
                onClick = {
                    if (depositoSeleccionado != null) {
                        // Each tap builds fresh scanner options (prompt text, beep, locked
                        // orientation, barcode image) and starts the scan activity. The result
                        // comes back through barcodeLauncher.
                        val options = ScanOptions()
                        options.setPrompt("Coloca el código de barras dentro del recuadro")
                        options.setBeepEnabled(true)
                        options.setOrientationLocked(true)
                        options.setBarcodeImageEnabled(true)
                        barcodeLauncher.launch(options)
                    } else {
                        mensajeError = "Debe seleccionar un depósito"
                    }
                },
                enabled = depositoSeleccionado != null
            ) {
                Icon(
                    imageVector = Icons.Filled.PhotoCamera,
                    contentDescription = "Escanear código de barras",
                    tint = Color.DarkGray
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Botón para buscar el producto
        Button(
            onClick = {
                buscarProducto()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = depositoSeleccionado != null && codigoCantidad.length > 0,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text(text = "BUSCAR PRODUCTO")
        }

        // Mensaje de error
        mensajeError?.let { mensaje ->
            Spacer(modifier = Modifier.height(12.dp))
            // Shown until a later success or delete clears mensajeError, so an old error can stay
            // on screen while the user keeps working.
            Text(
                text = mensaje,
                color = Color.Red,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Tabla de productos
        if (productos.isNotEmpty()) {
            // The heading, the table, the checkbox and the process button exist only while at
            // least one product has been scanned.
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Productos Escaneados",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Encabezados de la tabla
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.LightGray)
                    .padding(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The three header weights add up to 1, splitting the header row 35/50/15 between
                // code, description and quantity.
                Text(
                    text = "Código",
                    modifier = Modifier.weight(0.35f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Descripción",
                    modifier = Modifier.weight(0.5f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Cant.",
                    modifier = Modifier.weight(0.15f),
                    fontWeight = FontWeight.Bold
                )
            }

            // Filas de productos
            productos.forEach { producto ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = producto.codProd,
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14.sp
                    )
                    // Limited to one line so a long description cannot make a row taller than the
                    // others.
                    Text(
                        text = producto.descrip,
                        modifier = Modifier.weight(0.5f),
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                    // The quantity always shows the row's current count, including edits made in
                    // the quantity dialog.
                    Text(
                        text = producto.cantidad.toString(),
                        modifier = Modifier.weight(0.15f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    // Seeds the dialog's working quantity from this row before opening it, so the
                    // dialog always starts from the stored count.
                    IconButton(
                        onClick = {
                            productoSeleccionado = producto
                            cantidad = producto.cantidad
                            showQuantityDialog = true
                        },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Editar producto",
                            tint = Color.DarkGray,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                // One full-width divider goes under each product row.
                Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Checkbox para crear operación de inventario
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unchecking also clears ajustarConCeroGlobal, so the zeroing flag can never stay
                // set without an operation to go with it.
                Checkbox(
                    checked = crearOperacionInventario,
                    onCheckedChange = { checked ->
                        crearOperacionInventario = checked
                        // Si se desmarca la operación de inventario, también se desmarca el ajuste con cero
                        if (!checked) {
                            ajustarConCeroGlobal = false
                        }
                    },
                    enabled = productos.isNotEmpty()
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Crear Ope. de Inventario en Espera para Ajuste",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Botón para procesar inventario
            Button(
                onClick = {
                    isLoading = true
                    procesarInventario(
                        context = context,
                        deposito = depositoSeleccionado,
                        productos = productos,
                        crearOperacionInventario = crearOperacionInventario,
                        ajustarConCeroGlobal = ajustarConCeroGlobal
                    ) { successMessageResult, error ->
                        isLoading = false
                        // isLoading was set before the call, and this lambda runs on Main with
                        // exactly one non-null argument. A null result means the second argument
                        // holds the error text.
                        if (successMessageResult != null) {
                            // Operación exitosa
                            successMessage = successMessageResult
                            // The deposit and the code field are kept, so a new count in the same
                            // deposit can start at once. Only the table and both flags are reset.
                            showSuccessDialog = true
                            // Limpiar la tabla de productos y desmarcar el checkbox
                            productos = emptyList()
                            crearOperacionInventario = false
                            ajustarConCeroGlobal = false
                        } else {
                            // Error
                            mensajeError = error
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = productos.isNotEmpty(),
                shape = RoundedCornerShape(12.dp)
            ) {
                // The button is enabled only with a non-empty list. The loading dialog covers the
                // screen while the save runs.
                Text(text = "PROCESAR INVENTARIO")
            }
        }
    }

    // Diálogo para editar cantidad
    if (showQuantityDialog && productoSeleccionado != null) {
        // Dismissing the dialog, by tapping outside or going back, drops the working quantity.
        // Only Aceptar writes it to productos.
        AlertDialog(
            onDismissRequest = { showQuantityDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Closes this dialog and opens the confirmation dialog with the same row, so
                    // deleting always takes two steps.
                    Button(
                        onClick = {
                            productoParaEliminar = productoSeleccionado
                            showQuantityDialog = false
                            showDeleteDialog = true
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Red,
                            contentColor = Color.White
                        )
                    ) {
                        Text(text = "Eliminar")
                    }
                    Button(
                        onClick = {
                            productos = productos.map {
                                // Rows match by codProd, which is unique in the list. Example: row
                                // A(2) with a working quantity of 5 becomes A(5), and other rows
                                // are copied unchanged.
                                if (it.codProd == productoSeleccionado?.codProd) it.copy(cantidad = cantidad) else it
                            }
                            showQuantityDialog = false
                        }
                    ) {
                        Text(text = "Aceptar")
                    }
                }
            },
            title = {
                Text(text = "Ajustar Cantidad")
            },
            text = {
                Column {
                    // The safe calls are needed because the state var is nullable. The surrounding
                    // if has already checked that it is non-null.
                    Text(text = "Producto: ${productoSeleccionado?.descrip}")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "Código: ${productoSeleccionado?.codProd}")
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The floor of 1 means the dialog cannot set a quantity of zero. Removing
                        // a product goes through Eliminar. The plus button has no upper limit.
                        IconButton(
                            onClick = {
                                if (cantidad > 1) cantidad -= 1
                            },
                            modifier = Modifier.size(48.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Remove,
                                contentDescription = "Disminuir cantidad",
                                tint = Color.DarkGray
                            )
                        }
                        Text(
                            text = cantidad.toString(),
                            modifier = Modifier.width(60.dp),
                            fontSize = 24.sp,
                            textAlign = TextAlign.Center
                        )
                        IconButton(
                            onClick = {
                                cantidad += 1
                            },
                            modifier = Modifier.size(48.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Add,
                                contentDescription = "Aumentar cantidad",
                                tint = Color.DarkGray
                            )
                        }
                    }
                }
            }
        )
    }

    // Diálogo para confirmar eliminación
    if (showDeleteDialog && productoParaEliminar != null) {
        // The filter uses data-class equality, so a row is removed only when codProd, descrip and
        // cantidad all equal the snapshot taken when the edit button was pressed.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        productos = productos.filter { it != productoParaEliminar }
                        showDeleteDialog = false
                        mensajeError = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    )
                ) {
                    // Confirming removes the row, closes the dialog and clears any error message.
                    Text(text = "Sí")
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showDeleteDialog = false
                    }
                ) {
                    Text(text = "No")
                }
            },
            title = {
                Text(text = "Confirmar Eliminación")
            },
            text = {
                Text(text = "¿Estás seguro de eliminar el producto ${productoParaEliminar?.descrip}?")
            }
        )
    }

    // Diálogo de carga
    if (isLoading) {
        // Has no buttons, and its dismiss handler does nothing, so it blocks the screen until the
        // save callback sets isLoading back to false.
        AlertDialog(
            onDismissRequest = { /* No se puede cerrar cuando está cargando */ }
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Procesando...")
            }
        }
    }

    // Diálogo de éxito
    if (showSuccessDialog) {
        // Either button or a dismiss closes it. The cleared table stays cleared.
        AlertDialog(
            onDismissRequest = { showSuccessDialog = false },
            confirmButton = {
                Button(
                    onClick = { showSuccessDialog = false },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        contentColor = Color.White
                    )
                ) {
                    Text(text = "Cerrar")
                }
            },
            title = {
                Text(text = "Inventario Procesado")
            },
            text = {
                Column {
                    Text(
                        text = successMessage,
                        modifier = Modifier.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // guardarConteoInventario adds that phrase only when an operation number was
                    // assigned, so the extra hint appears only after a pending operation was
                    // created.
                    if (successMessage.contains("Operación en espera")) {
                        Text(
                            text = "Puede continuar con el proceso de ajuste en el sistema principal.",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        )
    }
}


/**
 * Saves a scanned count for one deposit and, if crearOperacion is set, also creates a pending
 * inventory operation. Returns (success, message for the user) and reports failures through the
 * pair instead of throwing.
 */
fun guardarConteoInventario(

    context: Context,
    deposito: Deposito,
    productos: List<ProductoEscaneado>,
    crearOperacion: Boolean,
    ajustarCeroNoEscaneados: Boolean
): Pair<Boolean, String> {

    // Declared outside the try so the finally block can close it on every exit, including failures
    // after it was opened.
    var connection: Connection? = null
    try {
        // Reads the same preferences and keys as the other loaders. The port defaults to 1433 when
        // unset.
        val sharedPreferences = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
        val ip = sharedPreferences.getString("ip", "") ?: ""
        val db = sharedPreferences.getString("db", "") ?: ""
        val user = sharedPreferences.getString("user", "") ?: ""
        val pass = sharedPreferences.getString("pass", "") ?: ""
        val instancia = sharedPreferences.getString("instancia", "") ?: ""
        val puerto = sharedPreferences.getString("puerto", "1433") ?: "1433"

        // Missing settings stop the save before any connection. The finally block then sees a null
        // connection and closes nothing.
        if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) {
            return Pair(false, "Error: Parámetros de conexión no configurados")
        }

        val url = if (instancia.isNotBlank()) {
            "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
        } else {
            "jdbc:jtds:sqlserver://$ip:$puerto/$db"
        }

        // Loads the jTDS driver class so DriverManager can resolve the jdbc:jtds URL built above.
        Class.forName("net.sourceforge.jtds.jdbc.Driver")

        connection = DriverManager.getConnection(url, user, pass)
        // Every write from here to the commit below is one transaction, so an exception before the
        // commit leaves nothing saved.
        connection.autoCommit = false

        // The document number comes from the device's local clock, to the second, so it depends on
        // the device time and the default locale's digits.
        val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        // The pattern yields 14 digits, and six leading zeros bring it to 20 characters. This
        // string links the count header to its item rows.
        val numeroDocumento = timestamp.padStart(20, '0')
        // The same fixed user code is written to the count header, its item rows and the operation
        // header.
        val codUsua = "001"

        // A failed header insert is only printed; the item rows are still written under the same
        // number.
        try {
            // The header is inserted as unprocessed (Procesado 0). A later step in the same
            // transaction sets it to 1, so committed data shows the processed state.
            val sqlNroConteo = """
                INSERT INTO DsBarcodeNroConteo_Apk (FechaE, NumeroD, CodUsua, Procesado)
                VALUES (GETDATE(), ?, ?, 0)
            """.trimIndent()
            val psNroConteo = connection.prepareStatement(sqlNroConteo)
            psNroConteo.setString(1, numeroDocumento)
            psNroConteo.setString(2, codUsua)
            psNroConteo.executeUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each item row records the deposit, the system quantity (Sistema) and the counted
        // quantity (Fisico) under the shared document number.
        val sqlItemConteo = """
            INSERT INTO DsBarcodeItemConteo_Apk 
            (CodUsua, CodItem, Descrip, CodUbic, Sistema, Fisico, Procesado, NumeroD, FechaE)
            VALUES (?, ?, ?, ?, ?, ?, 0, ?, GETDATE())
        """.trimIndent()

        // One prepared statement is reused for every product and sent as a single batch.
        val psItemConteo = connection.prepareStatement(sqlItemConteo)

        for (producto in productos) {
            // Stock is read before the zeroing below, so Sistema holds the quantity the system had
            // before this count.
            val cantidadSistema = obtenerExistenciaSistemaOpi(connection, producto.codProd, deposito.codUbic)

            psItemConteo.setString(1, codUsua)
            psItemConteo.setString(2, producto.codProd)
            psItemConteo.setString(3, producto.descrip)
            psItemConteo.setString(4, deposito.codUbic)
            // Sistema is bound as a double, and the integer count is converted to a double for
            // Fisico.
            psItemConteo.setDouble(5, cantidadSistema)
            psItemConteo.setDouble(6, producto.cantidad.toDouble())
            psItemConteo.setString(7, numeroDocumento)
            psItemConteo.addBatch()
        }

        // A failure in the batch reaches the outer catch, which returns false. The commit below is
        // then never reached.
        psItemConteo.executeBatch()

        // Con ajuste y operación activos, poner a 0 los productos NO escaneados
        if (ajustarCeroNoEscaneados && crearOperacion) {
            // Runs inside the same transaction, so a later rollback also undoes the zeroing. Its
            // own errors are printed and the save continues.
            try {
                // Builds one placeholder per scanned product. Parameter 1 is the deposit, so
                // product i binds at index i + 2.
                val codProdList = productos.joinToString(",") { "?" }
                // Only active, non-enser products of this deposit that were not scanned are set to
                // zero. Example: with two scanned products the list is "?,?", the deposit binds at
                // 1 and the products at 2 and 3.
                val sqlAjustarCero = """
                    UPDATE SAEXIS 
                    SET Existen = 0 
                    WHERE CodUbic = ? 
                    AND CodProd NOT IN ($codProdList)
                    AND CodProd IN (SELECT CodProd FROM VW_ADM_PRODUCTOS WHERE Activo > 0 AND EsEnser = 0)
                """.trimIndent()

                // Prepared fresh for each save, because the number of placeholders depends on how
                // many products were scanned.
                val psAjuste = connection.prepareStatement(sqlAjustarCero)
                psAjuste.setString(1, deposito.codUbic)
                productos.forEachIndexed { index, producto ->
                    psAjuste.setString(index + 2, producto.codProd)
                }
                psAjuste.executeUpdate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Stays empty when no operation is requested. The success message uses it to decide
        // whether to show an operation number.
        var numeroOperacion = ""

        if (crearOperacion) {

            try {
                // UPDLOCK with HOLDLOCK keeps the counter row locked until this transaction ends.
                // Two devices saving at once then take turns reading and incrementing the counter
                // instead of both getting the same number.
                val sqlCorrelativo = """
                    SELECT ValueInt, LenCorrel 
                    FROM sacorrelsis WITH (UPDLOCK, HOLDLOCK)
                    WHERE FieldName = 'PrxOpIEsp'
                """.trimIndent()

                val psCorrelativo = connection.prepareStatement(sqlCorrelativo)
                val rsCorrelativo = psCorrelativo.executeQuery()

                // Only the first row for the field name is read.
                if (rsCorrelativo.next()) {
                    val ultimoNumero = rsCorrelativo.getInt("ValueInt")
                    val longitudCorrel = rsCorrelativo.getInt("LenCorrel")

                    // The stored value is the last number used, so the next one is one higher.
                    // With ValueInt 41 and LenCorrel 10, the result is "0000000042". padStart
                    // never shortens a longer number.
                    val nuevoNumero = ultimoNumero + 1
                    numeroOperacion = nuevoNumero.toString().padStart(longitudCorrel, '0')

                    // Actualizar correlativo
                    val sqlUpdateCorrel = """
                        UPDATE sacorrelsis 
                        SET ValueInt = ? 
                        WHERE FieldName = 'PrxOpIEsp'
                    """.trimIndent()

                    // Stores the new value inside the same transaction, so a rollback also returns
                    // the counter to its previous value.
                    val psUpdateCorrel = connection.prepareStatement(sqlUpdateCorrel)
                    psUpdateCorrel.setInt(1, nuevoNumero)
                    psUpdateCorrel.executeUpdate()
                } else {
                    // If no counter row exists yet, one is created at 1 with length 10, so the
                    // first operation is "0000000001".
                    val sqlInsertCorrel = """
                        INSERT INTO sacorrelsis (FieldName, ValueInt, LenCorrel)
                        VALUES ('PrxOpIEsp', 1, 10)
                    """.trimIndent()

                    // Creates the counter at 1 inside the same transaction, so the next save reads
                    // 1 and assigns 2.
                    val psInsertCorrel = connection.prepareStatement(sqlInsertCorrel)
                    psInsertCorrel.executeUpdate()

                    numeroOperacion = "1".padStart(10, '0')
                }

                // The operation header uses fixed values for branch, type ('R'), station ('APK'),
                // sign and amount. Only the number, the deposit and the user vary.
                val sqlCabecera = """
                    INSERT INTO SAOPEI (CodSucu, TipoOpi, NumeroD, CodEsta, CodUbic, Signo, FechaT, FechaE, CodUsua, Autori, Respon, Monto)
                    VALUES ('00000', 'R', ?, 'APK', ?, 0, GETDATE(), GETDATE(), ?, '', '', 0)
                """.trimIndent()

                val psCabecera = connection.prepareStatement(sqlCabecera)
                psCabecera.setString(1, numeroOperacion)
                psCabecera.setString(2, deposito.codUbic)
                psCabecera.setString(3, codUsua)
                psCabecera.executeUpdate()

                // Each detail row stores the counted quantity, the previous stock (ExistAnt), the
                // unit cost and the line total under the operation number.
                val sqlDetalle = """
                    INSERT INTO SAITEMOPI (CodSucu, TipoOpi, NumeroD, NroLinea, CodItem, CodUbic, Descrip1, Cantidad, ExistAnt, Costo, TotalItem, FechaE, FechaL)
                    VALUES ('00000', 'R', ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), GETDATE())
                """.trimIndent()

                // The detail rows share one prepared statement and go as one batch after the loop.
                val psDetalle = connection.prepareStatement(sqlDetalle)
                // Line numbers start at 1 for each operation and follow the order of the scanned
                // list.
                var nroLinea = 0

                for (producto in productos) {
                    nroLinea++
                    val cantidadSistema = obtenerExistenciaSistemaOpi(connection, producto.codProd, deposito.codUbic)
                    // obtenerCostoProducto runs on the same connection, inside this transaction,
                    // and gives 0.0 for a missing product, which makes the line total 0.
                    val costo = obtenerCostoProducto(connection, producto.codProd)
                    // The line total is the counted quantity times the current cost, for example 3
                    // × 2.5 = 7.5.
                    val totalItem = producto.cantidad * costo

                    // The parameters follow the order of the VALUES list: number, line, item,
                    // deposit, description, quantity, previous stock, cost, total.
                    psDetalle.setString(1, numeroOperacion)
                    psDetalle.setInt(2, nroLinea)
                    psDetalle.setString(3, producto.codProd)
                    psDetalle.setString(4, deposito.codUbic)
                    psDetalle.setString(5, producto.descrip)
                    psDetalle.setInt(6, producto.cantidad)
                    psDetalle.setDouble(7, cantidadSistema)
                    psDetalle.setDouble(8, costo)
                    psDetalle.setDouble(9, totalItem)
                    psDetalle.addBatch()
                }

                // Any failure in the operation block, this batch included, goes to the catch
                // below, which rolls back everything written so far.
                psDetalle.executeBatch()

            } catch (e: Exception) {
                // The rollback also discards the count rows and the zeroing. The rethrown
                // exception reaches the outer catch, which returns false with this message.
                connection.rollback()
                e.printStackTrace()
                // Example of the final user text: "❌ Error: Error al crear operación de
                // inventario: " followed by the cause's message, built by the outer catch.
                throw Exception("Error al crear operación de inventario: ${e.message}")
            }
        }

        // Marks the count as processed. Failures here and in the item update below are only
        // printed and do not stop the commit.
        try {
            // Uses the same document number as the header insert, so it targets only this save's
            // header.
            val sqlFinConteo = """
                UPDATE DsBarcodeNroConteo_Apk 
                SET Procesado = 1 
                WHERE NumeroD = ?
            """.trimIndent()
            val psFinConteo = connection.prepareStatement(sqlFinConteo)
            psFinConteo.setString(1, numeroDocumento)
            psFinConteo.executeUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val sqlFinItems = """
                UPDATE DsBarcodeItemConteo_Apk 
                SET Procesado = 1 
                WHERE NumeroD = ?
            """.trimIndent()
            val psFinItems = connection.prepareStatement(sqlFinItems)
            psFinItems.setString(1, numeroDocumento)
            psFinItems.executeUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Until this commit, nothing written above is visible to other connections. It makes the
        // count, the zeroing, the counter update and the operation permanent together.
        connection.commit()

        // The operation number is shown only when one was actually assigned.
        val mensaje = if (crearOperacion && numeroOperacion.isNotEmpty()) {
            "✅ Inventario procesado correctamente\n\n📋 Operación en espera: $numeroOperacion"
        } else {
            "✅ Inventario procesado correctamente"
        }

        // A true result carries the message shown in the success dialog.
        return Pair(true, mensaje)

    } catch (e: Exception) {
        // Catches everything above, including the rethrown operation error, and turns it into a
        // failure message instead of an exception.
        e.printStackTrace()
        // A null exception message falls back to fixed text, so the caller always gets a non-null
        // string.
        return Pair(false, "❌ Error: ${e.message ?: "Error desconocido al procesar el inventario"}")
    } finally {
        // Runs on every path, after the return value has been computed.
        connection?.close()
    }
}

/**
 * Returns 0.0 when the product has no row or the query fails.
 */
fun obtenerCostoProducto(connection: java.sql.Connection, codProd: String): Double {
    // Starts at 0.0, so a missing product or a failed query both return zero without throwing.
    var costo = 0.0
    try {
        // Reads the current cost (CostAct) from the products view, not the average or previous
        // cost.
        val sql = "SELECT CostAct FROM VW_ADM_PRODUCTOS WHERE CodProd = ?"
        // Uses the caller's connection and leaves it open, so the read happens inside any
        // transaction the caller has started.
        val ps = connection.prepareStatement(sql)
        ps.setString(1, codProd)
        val rs = ps.executeQuery()
        // Only the first row is read. Products that share a CodProd are not told apart.
        if (rs.next()) {
            costo = rs.getDouble("CostAct")
        }
    } catch (e: Exception) {
        // Errors are printed and swallowed, and the default 0.0 is returned.
        e.printStackTrace()
    }
    return costo
}

// Busca un producto por código o código alterno con existencia en el depósito indicado.
fun cargarProductosDisponiblesE(
    context: Context,
    codigo: String,
    codDeposito: String,
    onResult: (List<ProductoCBC>, String) -> Unit
) {

    // Runs on IO and always ends with one onResult call on Main. An empty message means success,
    // and a non-empty message comes with an empty list.
    CoroutineScope(Dispatchers.IO).launch {

        // Declared outside the try so the catch block can close it when a later step fails.
        var conexion: Connection? = null
        try {

            // The same preferences file and keys as the save path, read again on each search, so
            // changed settings apply to the next call.
            val prefs =
                context.getSharedPreferences(
                    "conexion_activa",
                    Context.MODE_PRIVATE
                )

            // Every value is defaulted twice, by getString and by the elvis, so the checks below
            // never see null.
            val ip =
                prefs.getString(
                    "ip",
                    ""
                ) ?: ""

            val bd =
                prefs.getString(
                    "db",
                    ""
                ) ?: ""

            val user =
                prefs.getString(
                    "user",
                    ""
                ) ?: ""

            val pass =
                prefs.getString(
                    "pass",
                    ""
                ) ?: ""

            val instancia =
                prefs.getString(
                    "instancia",
                    ""
                ) ?: ""

            val puerto =
                prefs.getString(
                    "puerto",
                    "1433"
                ) ?: "1433"

            // Instance and port are optional, but host, database, user and password are required.
            // Without them no connection is attempted.
            if (
                ip.isBlank() ||
                bd.isBlank() ||
                user.isBlank() ||
                pass.isBlank()
            ) {

                withContext(Dispatchers.Main) {

                    onResult(
                        emptyList(),
                        "No hay conexión configurada"
                    )
                }

                return@launch
            }

            // The named instance is added as a jTDS property only when it is set. Otherwise the
            // host and port are used directly.
            val url =
                if (instancia.isNotBlank()) {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd;instance=$instancia"

                } else {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd"
                }

            // Loads the jTDS driver so DriverManager can resolve the jdbc:jtds URL.
            Class.forName(
                "net.sourceforge.jtds.jdbc.Driver"
            )

            // Blocks this IO thread until the server answers or the driver gives up. The main
            // thread stays free.
            conexion =
                DriverManager.getConnection(
                    url,
                    user,
                    pass
                )

            // TOP 1 caps the result at one row, so the list holds zero or one product. The left
            // join on SACODBAR also finds products with no alternate-code row by their CodProd.
            val sql = """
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

            // The inner join with SAINSTA also requires a matching category, so products without
            // one are never returned.
            val stmt =
                conexion.prepareStatement(
                    sql
                )

            // The same code is bound twice so it matches either the alternate code or the product
            // code.
            stmt.setString(1, codigo)
            // The same code could match both an alternate code and a product code, but TOP 1 still
            // returns at most one row.
            stmt.setString(2, codigo)
            // Only products with a stock row in this deposit (E.CodUbic) are returned.
            stmt.setString(3, codDeposito)

            // Runs on the IO thread, and the rows are read before switching to Main.
            val rs =
                stmt.executeQuery()

            // Stays empty when no row matches, which the screen turns into its not-found message.
            val lista =
                mutableListOf<ProductoCBC>()

            // With TOP 1, this loop runs at most once.
            while (rs.next()) {

                // All columns, numbers included, are read as strings. Alternate codes are not
                // loaded here and stay empty.
                val producto = ProductoCBC(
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

                // existen comes from P.Existen in the product view, not from the SAEXIS row of the
                // chosen deposit.
                lista.add(producto)
            }

            // Closed before switching threads, so Main never touches the connection.
            conexion.close()

            // An empty message tells the caller the query itself succeeded, even when the list is
            // empty.
            withContext(Dispatchers.Main) {

                onResult(
                    lista,
                    ""
                )
            }

        } catch (e: Exception) {

            // Closes the connection only if it was opened before the failure.
            conexion?.close()
            // Any failure, including a failed connection or SQL error, gives an empty list and the
            // exception message, or a fixed text when the message is null.
            withContext(Dispatchers.Main) {

                onResult(
                    emptyList(),
                    e.message ?: "Error desconocido"
                )
            }
        }
    }
}

/**
 * Loads the active deposits ordered by name and reports them on Main, in the same way as the
 * product search.
 */
fun cargarDepositos(
    context: Context,
    onResult: (List<Deposito>, String) -> Unit
) {

    // Each call creates its own scope, so the query runs apart from the screen's lifetime, and its
    // result always goes through onResult.
    CoroutineScope(Dispatchers.IO).launch {

        // Nullable so the catch block can close it only if it was opened.
        var conexion: Connection? = null
        try {

            // Reads the same preference keys as the product search and the save, so all three talk
            // to the same server.
            val prefs =
                context.getSharedPreferences(
                    "conexion_activa",
                    Context.MODE_PRIVATE
                )

            val ip =
                prefs.getString(
                    "ip",
                    ""
                ) ?: ""

            val bd =
                prefs.getString(
                    "db",
                    ""
                ) ?: ""

            val user =
                prefs.getString(
                    "user",
                    ""
                ) ?: ""

            val pass =
                prefs.getString(
                    "pass",
                    ""
                ) ?: ""

            val instancia =
                prefs.getString(
                    "instancia",
                    ""
                ) ?: ""

            val puerto =
                prefs.getString(
                    "puerto",
                    "1433"
                ) ?: "1433"

            // Uses the same required-settings check as the product search. Missing settings give
            // an empty list and a message.
            if (
                ip.isBlank() ||
                bd.isBlank() ||
                user.isBlank() ||
                pass.isBlank()
            ) {

                withContext(Dispatchers.Main) {

                    onResult(
                        emptyList(),
                        "No hay conexión configurada"
                    )
                }

                return@launch
            }

            val url =
                if (instancia.isNotBlank()) {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd;instance=$instancia"

                } else {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd"
                }

            // Loads the jTDS driver class before DriverManager is asked for a jdbc:jtds
            // connection.
            Class.forName(
                "net.sourceforge.jtds.jdbc.Driver"
            )

            // Blocking connect on the IO thread. A connection failure goes straight to the catch
            // with its message.
            conexion =
                DriverManager.getConnection(
                    url,
                    user,
                    pass
                )

            // Activo is compared to the string '1'.
            val consulta = """
        SELECT CodUbic, Descrip
        FROM SADEPO
        WHERE Activo='1'
        ORDER BY Descrip
        """.trimIndent()

            // The statement has no parameters, since the filter and the order are fixed in the
            // query text.
            val stmt =
                conexion.prepareStatement(
                    consulta
                )

            val rs =
                stmt.executeQuery()

            val lista =
                mutableListOf<Deposito>()

            // Rows arrive ordered by description, and the list keeps that order for the dropdown.
            while (rs.next()) {

                // The codigo filled from CodUbic is the value the product search takes as
                // codDeposito.
                lista.add(

                    Deposito(

                        codUbic =
                        rs.getString(
                            "CodUbic"
                        ),

                        descrip =
                        rs.getString(
                            "Descrip"
                        )
                    )
                )
            }

            // Closed before the callback, so the connection is released even if onResult throws on
            // Main.
            conexion.close()

            withContext(Dispatchers.Main) {

                onResult(
                    lista,
                    ""
                )
            }

        } catch (e: Exception) {

            // Closes any open connection before sending an empty list and the error text back to
            // the screen.
            conexion?.close()
            withContext(Dispatchers.Main) {

                onResult(
                    emptyList(),
                    e.message ?: "Error desconocido"
                )
            }
        }
    }
}

/**
 * Guarda el conteo fuera del hilo principal y responde en Main con el texto de éxito o con el de
 * error, nunca con ambos.
 */
fun procesarInventario(
    context: Context,
    deposito: Deposito?,
    productos: List<ProductoEscaneado>,
    crearOperacionInventario: Boolean,
    ajustarConCeroGlobal: Boolean,
    onComplete: (String?, String?) -> Unit
) {
    // The blocking save runs on an IO thread. Only the callback moves to Main.
    CoroutineScope(Dispatchers.IO).launch {
        // A null deposit stops the save before any database work.
        if (deposito == null) {
            // Only the second value that sinDepositoSeleccionado passes to its callback is
            // forwarded, as the error text with a null success text.
            withContext(Dispatchers.Main) { sinDepositoSeleccionado { _, error -> onComplete(null, error) } }
            return@launch
        }
        // Blocking call that opens and closes its own connection and returns a success flag with a
        // message.
        val (exito, mensaje) = guardarConteoInventario(
            context, deposito, productos, crearOperacionInventario, ajustarConCeroGlobal
        )
        withContext(Dispatchers.Main) {
            // Turns the pair into the callback contract: on success the message is the first
            // argument, on failure it is the second.
            if (exito) onComplete(mensaje, null) else onComplete(null, mensaje)
        }
    }
}

/**
 * cantidad starts at 1 for a newly scanned product; codProd is the key for editing and deleting.
 */
data class ProductoEscaneado(
    val codProd: String,
    val descrip: String,
    val cantidad: Int = 1
)

// Producto devuelto por la búsqueda por código en el depósito
data class ProductoCBC(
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
    val codAlternos: List<ExistenciaDepositoCBC>
)
