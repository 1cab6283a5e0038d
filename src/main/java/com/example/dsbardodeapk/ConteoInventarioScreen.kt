package com.example.dsbardodeapk

import android.content.Context
import android.util.Log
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
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URLEncoder

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConteoInventarioScreen(navController: NavHostController, context: Context) {
    var depositoSeleccionado by remember { mutableStateOf<Deposito?>(null) }
    var isDropdownExpanded by remember { mutableStateOf(false) }
    var depositos by remember { mutableStateOf<List<Deposito>>(emptyList()) }
    var codigoCantidad by remember { mutableStateOf("") }
    var mensajeError by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    var productos by remember { mutableStateOf<List<ProductoEscaneado>>(emptyList()) }
    var productoSeleccionado by remember { mutableStateOf<ProductoEscaneado?>(null) }
    var cantidad by remember { mutableStateOf(1) }
    var showQuantityDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var productoParaEliminar by remember { mutableStateOf<ProductoEscaneado?>(null) }
    var crearOperacionInventario by remember { mutableStateOf(false) }
    var ajustarConCeroGlobal by remember { mutableStateOf(false) }

    // Estados para el loading y mensajes de éxito
    var isLoading by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    var successMessage by remember { mutableStateOf("") }

    // Busca el código en el depósito seleccionado y agrega el producto a la lista
    fun buscarProducto() {
        val deposito = depositoSeleccionado
        if (deposito == null) {
            mensajeError = "Error: No hay depósito seleccionado"
            return
        }

        val url = "http://203.0.113.10:83/surapi/api/codigo/?deposito=${deposito.coddep}&codigo=${URLEncoder.encode(codigoCantidad, "UTF-8")}"

        val request = object : JsonArrayRequest(
            Request.Method.GET,
            url,
            null,
            Response.Listener { response ->
                try {
                    if (response.length() > 0) {
                        val producto = response.getJSONObject(0)
                        val nuevoProducto = ProductoEscaneado(
                            codProd = producto.getString("codprod"),
                            descrip = producto.getString("descrip"),
                            cantidad = 1,
                            unidadMedida = producto.getString("medida")
                        )
                        productos = productos + nuevoProducto
                        focusRequester.requestFocus()
                    } else {
                        mensajeError = "Producto no encontrado"
                    }
                } catch (e: Exception) {
                    mensajeError = "Error al procesar la respuesta"
                }
            },
            Response.ErrorListener { error ->
                val errorMessage = when {
                    error.message == null -> "Error al conectar con el servidor"
                    error.message!!.contains("timeout", ignoreCase = true) -> "Tiempo de espera agotado"
                    error.message!!.contains("connection", ignoreCase = true) -> "Error de conexión"
                    else -> "Error al conectar con el servidor"
                }
                mensajeError = errorMessage
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer ${SessionManager.bearerToken ?: ""}"
                )
            }
        }
        Volley.newRequestQueue(context).add(request)
    }

    // Cargar depósitos al iniciar
    LaunchedEffect(Unit) {
        cargarDepositos(context) { lista, error ->
            if (error != null) {
                mensajeError = error
            } else {
                depositos = lista
            }
        }
    }

    // Focus en el campo de código cuando se selecciona un depósito
    LaunchedEffect(depositoSeleccionado) {
        if (depositoSeleccionado != null) {
            focusRequester.requestFocus()
        }
    }

    // BarcodeLauncher para escanear código
    val barcodeLauncher = rememberLauncherForActivityResult(contract = ScanContract()) { result: ScanIntentResult ->
        if (result.contents != null) {
            codigoCantidad = result.contents
            buscarProducto()
        } else {
            mensajeError = "Escaneo cancelado"
        }
    }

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
            ExposedDropdownMenu(
                expanded = isDropdownExpanded,
                onDismissRequest = { isDropdownExpanded = false }
            ) {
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
                    Text(
                        text = producto.descrip,
                        modifier = Modifier.weight(0.5f),
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                    Text(
                        text = producto.cantidad.toString(),
                        modifier = Modifier.weight(0.15f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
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
                        if (successMessageResult != null) {
                            // Operación exitosa
                            successMessage = successMessageResult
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
                Text(text = "PROCESAR INVENTARIO")
            }
        }
    }

    // Diálogo para editar cantidad
    if (showQuantityDialog && productoSeleccionado != null) {
        AlertDialog(
            onDismissRequest = { showQuantityDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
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
                    Text(text = "Producto: ${productoSeleccionado?.descrip}")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "Código: ${productoSeleccionado?.codProd}")
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = {
                                cantidad -= 1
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

// Carga la lista de depósitos y la entrega junto con un mensaje de error, si lo hubo
fun cargarDepositos(context: Context, onResult: (List<Deposito>, String?) -> Unit) {
    val request = object : JsonObjectRequest(
        Request.Method.GET,
        "http://203.0.113.10:83/surapi/api/deposito/?tipo_acceso=T",
        null,
        Response.Listener { response ->
            Log.d("API_RESPONSE", "Response: $response")
            val depositosList = mutableListOf<Deposito>()
            try {
                if (response.has("depositos")) {
                    val jsonArray = response.getJSONArray("depositos")
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        depositosList.add(
                            Deposito(
                                coddep = obj.getInt("coddep"),
                                descrip = obj.getString("descrip")
                            )
                        )
                    }
                }
                onResult(depositosList, null)
            } catch (e: Exception) {
                Log.e("JSON_ERROR", "Error parsing JSON: ${e.message}")
                onResult(emptyList(), "Error al cargar datos")
            }
        },
        Response.ErrorListener { error ->
            Log.e("API_ERROR", "Error: ${error.message}")
            val errorMessage = when {
                error.message == null -> "Error al conectar con el servidor"
                error.message!!.contains("timeout", ignoreCase = true) -> "Tiempo de espera agotado"
                error.message!!.contains("connection", ignoreCase = true) -> "Error de conexión"
                else -> "Error al conectar con el servidor"
            }
            onResult(emptyList(), errorMessage)
        }
    ) {
        override fun getHeaders(): MutableMap<String, String> {
            return hashMapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer ${SessionManager.bearerToken ?: ""}"
            )
        }
    }
    Volley.newRequestQueue(context).add(request)
}
