/*
 * Links a barcode to a product in the SACODBAR table. The barcode is typed or scanned, checked
 * against the table, and then attached to a product picked from a database search. The three
 * top-level functions each read connection settings from the "conexion_activa" preferences, open
 * their own jTDS connection on an IO coroutine and call back on the main thread, so their
 * callbacks can write Compose state directly. The screen keeps all of its state in remembered
 * variables and enforces an order: the code must be confirmed free (codigoLibre) before the
 * product search appears, and a product must be selected before the assign button is enabled. A
 * successful insert clears the state and returns focus to the barcode field.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 📌 Consultar si existe el código en SACODBAR
fun consultarCodigoEnSACODBAR(context: Context, codigo: String, onResult: (exists: Boolean, error: String?) -> Unit
) {
    // Each call starts its own scope, which is not tied to any lifecycle. The callback is switched
    // to Dispatchers.Main with withContext so it can write Compose state.
    CoroutineScope(Dispatchers.IO).launch {
        var connection: Connection? = null
        try {
            // The settings are read fresh on every call, so a change saved to these preferences
            // applies to the next query without restarting the screen.
            val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
            val ip = sharedPref.getString("ip", "") ?: ""
            val db = sharedPref.getString("db", "") ?: ""
            val user = sharedPref.getString("user", "") ?: ""
            val pass = sharedPref.getString("pass", "") ?: ""
            val instancia = sharedPref.getString("instancia", "") ?: ""
            // When no "puerto" key is stored, the port falls back to "1433". The instancia value
            // is optional and only changes the URL below.
            val puerto = sharedPref.getString("puerto", "1433") ?: "1433"

            // Only ip, db, user and pass are required. If any is blank, the callback gets
            // exists=false with a message and no connection is attempted, which is why callers
            // check the error before the boolean.
            if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) {
                withContext(Dispatchers.Main) {
                    onResult(false, "No hay conexión configurada")
                }
                return@launch
            }

            // With instancia blank the URL ends at the database name. With instancia "SQLX" it
            // gains ";instance=SQLX" after it, so host, port and database stay in the same place
            // in both forms.
            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db"
            }

            // Loading the driver class lets DriverManager resolve the jtds URL. If the library is
            // absent, the ClassNotFoundException lands in the catch below like any other error.
            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            connection = DriverManager.getConnection(url, user, pass)

            // TOP 1 is enough because only existence matters. The code is bound as a parameter and
            // compared exactly, without trimming; callers on the keyboard and button paths trim it
            // first.
            val sql = "SELECT TOP 1 CodAlte FROM SACODBAR WHERE CodAlte = ?"
            val statement = connection.prepareStatement(sql)
            statement.setString(1, codigo)

            val resultSet = statement.executeQuery()
            // next() is true only if at least one row matched, so exists means "already linked to
            // some product".
            val exists = resultSet.next()
            // The connection is closed before the callback is posted, so the UI receives a result
            // only after the database work has finished.
            connection.close()

            withContext(Dispatchers.Main) {
                onResult(exists, null)
            }

        } catch (e: Exception) {
            // Any failure (driver, login, network or SQL) is reported as exists=false with "Error:
            // " plus the exception message. Since the error is non-null, callers show it instead
            // of treating the code as free.
            connection?.close()
            withContext(Dispatchers.Main) {
                onResult(false, "Error: ${e.message}")
            }
        }
    }
}

// 📌 Buscar productos disponibles por código o descripción
fun buscarProductosDisponibles(
    context: Context,
    filtro: String,
    onResult: (productos: List<ProductoCB>, error: String?) -> Unit
) {
    // Filters shorter than three characters return an empty list at once on the calling thread,
    // without a coroutine or database call. For example, "ab" yields an empty list and no error.
    if (filtro.length < 3) {
        onResult(emptyList(), null)
        return
    }

    // Preference reading, validation and URL building work exactly as in the existence check
    // above.
    CoroutineScope(Dispatchers.IO).launch {
        var connection: Connection? = null
        try {
            val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
            val ip = sharedPref.getString("ip", "") ?: ""
            val db = sharedPref.getString("db", "") ?: ""
            val user = sharedPref.getString("user", "") ?: ""
            val pass = sharedPref.getString("pass", "") ?: ""
            val instancia = sharedPref.getString("instancia", "") ?: ""
            val puerto = sharedPref.getString("puerto", "1433") ?: "1433"

            if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) {
                withContext(Dispatchers.Main) {
                    onResult(emptyList(), "No hay conexión configurada")
                }
                return@launch
            }

            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db"
            }

            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            connection = DriverManager.getConnection(url, user, pass)

            // Productos activos que coinciden por código o descripción
            val sql = """
                SELECT TOP 50
                    P.CodProd,
                    P.Descrip,
                    I.Descrip AS Categoria
                FROM VW_ADM_PRODUCTOS P
                JOIN SAINSTA I ON P.CodInst = I.CodInst
                WHERE P.EsEnser = 0 
                  AND P.Activo > 0
                  AND (P.CodProd LIKE ? OR P.Descrip LIKE ?)
                ORDER BY P.Descrip
            """.trimIndent()

            // Both parameters get the same filter wrapped in % on each side, so it matches
            // anywhere in the code or the description. "tor" finds both "TORNILLO" and "MOTOR". A
            // % or _ typed by the user acts as a LIKE wildcard too. Rows need EsEnser 0 and a
            // positive Activo, and at most 50 come back, ordered by description.
            val statement = connection.prepareStatement(sql)
            statement.setString(1, "%$filtro%")
            statement.setString(2, "%$filtro%")

            val resultSet = statement.executeQuery()
            val productos = mutableListOf<ProductoCB>()

            // Each row is mapped to a ProductoCB in which only codProd, descrip and categoria are
            // filled. The eleven remaining strings are empty and the list is empty, so this screen
            // reads only those three fields.
            while (resultSet.next()) {
                // 🔥 Creamos el objeto ProductoCB con solo los campos necesarios
                val producto = ProductoCB(
                    resultSet.getString("CodProd"),
                    resultSet.getString("Descrip"),
                    resultSet.getString("Categoria"),
                    // Dejamos los demás campos vacíos
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    emptyList()
                )
                // Rows are appended in query order, so the list keeps the ORDER BY P.Descrip order
                // used for the dropdown.
                productos.add(producto)
            }

            connection.close()
            withContext(Dispatchers.Main) {
                onResult(productos, null)
            }

        } catch (e: Exception) {
            connection?.close()
            // The failure is logged under the tag "DB_ERROR" before the UI gets an empty list
            // together with the error text.
            Log.e("DB_ERROR", "Error buscando productos: ${e.message}")
            withContext(Dispatchers.Main) {
                onResult(emptyList(), "Error: ${e.message}")
            }
        }
    }
}

// 📌 Insertar el código en SACODBAR
fun asignarCodigo(context: Context, codAlte: String, codProd: String, onResult: (Boolean, String?) -> Unit
) {
    // No existence check is made here; the screen only enables this path after
    // consultarCodigoEnSACODBAR answered "not found". If the database rejects the insert, the
    // exception arrives as an "Error: …" message.
    CoroutineScope(Dispatchers.IO).launch {
        var connection: Connection? = null
        try {
            val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
            val ip = sharedPref.getString("ip", "") ?: ""
            val db = sharedPref.getString("db", "") ?: ""
            val user = sharedPref.getString("user", "") ?: ""
            val pass = sharedPref.getString("pass", "") ?: ""
            val instancia = sharedPref.getString("instancia", "") ?: ""
            val puerto = sharedPref.getString("puerto", "1433") ?: "1433"

            if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) {
                withContext(Dispatchers.Main) {
                    onResult(false, "No hay conexión configurada")
                }
                return@launch
            }

            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db"
            }

            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            connection = DriverManager.getConnection(url, user, pass)

            val sql = "INSERT INTO SACODBAR (CodAlte, CodProd) VALUES (?, ?)"
            val statement = connection.prepareStatement(sql)
            statement.setString(1, codAlte)
            statement.setString(2, codProd)

            // executeUpdate returns the number of rows affected. A single inserted row gives 1 and
            // the success message; 0 gives the failure message.
            val result = statement.executeUpdate()
            connection.close()

            withContext(Dispatchers.Main) {
                if (result > 0) {
                    onResult(true, "Código asignado exitosamente")
                } else {
                    onResult(false, "No se pudo asignar el código")
                }
            }

        } catch (e: Exception) {
            connection?.close()
            Log.e("DB_ERROR", "Error asignando código: ${e.message}")
            withContext(Dispatchers.Main) {
                onResult(false, "Error: ${e.message}")
            }
        }
    }
}

/**
 * Three-stage form: confirm that the barcode is free, search for and pick a product, then insert
 * the link. Each stage's state is reset whenever an earlier stage changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrearCodigoBarraScreen(navController: NavHostController, context: Context) {
    // 🔥 ESTADOS NECESARIOS
    var codigoAsignado by remember { mutableStateOf("") }
    // A non-null mensaje is shown in red under the confirm button; null hides it. Success texts
    // from asignarCodigo also pass through it.
    var mensaje by remember { mutableStateOf<String?>(null) }

    // 🔥 ESTADOS PARA LA BÚSQUEDA
    var productosDisponibles by remember { mutableStateOf<List<ProductoCB>>(emptyList()) }
    // Non-null only after a dropdown pick. It enables the assign button, shows the product card
    // and stops the debounced search from running.
    var productoSeleccionado by remember { mutableStateOf<ProductoCB?>(null) }
    var textoBusqueda by remember { mutableStateOf("") }
    // Shared by the dropdown box and the menu; the search callback, the trailing icon and item
    // clicks all toggle it.
    var expanded by remember { mutableStateOf(false) }
    // True from the start of a search until its callback arrives. Meanwhile it shows a spinner in
    // the search field and a "Buscando..." menu item.
    var buscando by remember { mutableStateOf(false) }
    // Set to true only when an existence check answered "not found" without error. Editing the
    // barcode or starting a new scan sets it back to false.
    var codigoLibre by remember { mutableStateOf(false) }

    // 🔥 FocusRequester
    val focusRequester = remember { FocusRequester() }
    // Two requesters: one for the barcode field and one for the product search field, which is
    // only composed while the search section is visible.
    val searchFieldFocusRequester = remember { FocusRequester() }
    // Used to drop focus after a code is confirmed free, and on Done in the search field.
    val focusManager = LocalFocusManager.current

    val scrollState = rememberScrollState()

    // 🔥 Efecto para búsqueda automática
    LaunchedEffect(textoBusqueda) {
        // The effect restarts whenever textoBusqueda changes, which cancels the pending delay.
        // Only text left unchanged for 300 ms triggers a query; typing "t", "o", "r" quickly sends
        // one query, for "tor".
        delay(300)
        // The trimmed length decides both branches: "  ab " trims to "ab" (2) and clears the list
        // without querying. While a product is selected the field holds its label, so no search
        // runs.
        if (productoSeleccionado == null && textoBusqueda.trim().length >= 3) {
            val filtro = textoBusqueda.trim()
            buscando = true
            buscarProductosDisponibles(context, filtro) { productos, error ->
                // The search is not tied to this effect, so results for a text that has changed
                // since are dropped rather than shown over the newer ones.
                if (textoBusqueda.trim() != filtro) {
                    // The spinner is turned off even for dropped results so that it does not stay
                    // on until the newer search answers.
                    buscando = false
                    return@buscarProductosDisponibles
                }
                productosDisponibles = productos
                buscando = false
                // The menu opens for every answer, so the "no results" item or the error state is
                // visible to the user.
                expanded = true

                // An empty list without error gets its own message; an error replaces the message.
                // Otherwise the current mensaje is left unchanged.
                if (productos.isEmpty() && error == null) {
                    mensaje = "No se encontraron productos"
                } else if (error != null) {
                    mensaje = error
                }
            }
        } else if (textoBusqueda.trim().length < 3) {
            // Shortening the text below three characters empties the list, so the menu falls back
            // to the "at least 3 characters" item.
            productosDisponibles = emptyList()
        }
    }

    // 🔥 Efecto para focus automático
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once on entry and puts the cursor in the barcode field, so
        // typing or a keyboard-wedge scanner can start at once.
        focusRequester.requestFocus()
    }

    LaunchedEffect(expanded) {
        // Opening the dropdown pulls focus back to the search field so typing can continue while
        // the menu is shown.
        if (expanded) searchFieldFocusRequester.requestFocus()
    }

    // 🔥 SCANNER
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = { result ->
            if (result.contents != null) {
                // contents is null when the scanner closes without a reading. Here the scanned
                // value goes into the barcode field untrimmed.
                codigoAsignado = result.contents
                // Reset before the check so the search section stays hidden until this new code is
                // confirmed free.
                codigoLibre = false

                // Consultar si existe el código antes de asignarlo
                consultarCodigoEnSACODBAR(context, codigoAsignado) { existe, error ->
                    if (error != null) {
                        // On a connection or query error, only the message is shown; codigoLibre
                        // stays false.
                        mensaje = error
                    } else if (existe) {
                        // Clearing the search state and leaving codigoLibre false keeps the
                        // product section hidden for a code that is already taken.
                        mensaje = "El código ya está asociado a un producto"
                        productoSeleccionado = null
                        textoBusqueda = ""
                        expanded = false
                        productosDisponibles = emptyList()
                    } else {
                        mensaje = null
                        productoSeleccionado = null
                        textoBusqueda = ""
                        expanded = false
                        productosDisponibles = emptyList()
                        // Setting codigoLibre makes isSectionVisible true, which brings in the
                        // search field and, through the effect below, gives it focus.
                        codigoLibre = true
                        // Focus leaves the barcode field here; the search field takes it once it
                        // is shown.
                        focusManager.clearFocus()
                    }
                }
            } else {
                // Reached when the scanner returns with null contents.
                mensaje = "Escaneo cancelado"
            }
        }
    )

    // Opciones para el dropdown
    val opcionesDropdown = productosDisponibles.map { "${it.codProd} - ${it.descrip}" }

    // Código confirmado libre y sin producto elegido
    val isSectionVisible = codigoAsignado.isNotBlank() && productoSeleccionado == null && codigoLibre

    // The search field takes focus once the section shows it
    LaunchedEffect(isSectionVisible) {
        // Keyed on the boolean, this runs only when visibility flips, so typing while the section
        // stays visible does not request focus again.
        if (isSectionVisible) searchFieldFocusRequester.requestFocus()
    }

    // Padding comes before background, so the 16 dp margin is left outside the white area.
    // verticalScroll lets the product card scroll into view on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(Color.White)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Encabezado
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigates to the "home" route rather than popping the back stack.
            IconButton(onClick = { navController.navigate("home") }) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Asignar Código de Barra",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Código de barras escaneado
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any edit to the barcode invalidates the earlier check. Selection, search, message
            // and codigoLibre are all reset, so the code has to be confirmed again.
            OutlinedTextField(
                value = codigoAsignado,
                onValueChange = { newValue ->
                    codigoAsignado = newValue
                    mensaje = null
                    productoSeleccionado = null
                    textoBusqueda = ""
                    expanded = false
                    productosDisponibles = emptyList()
                    codigoLibre = false
                },
                label = { Text("Código de barras") },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                keyboardOptions = KeyboardOptions.Default.copy(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (codigoAsignado.trim().isNotEmpty()) {
                            // The keyboard Done action runs the same trimmed existence check as
                            // the confirm button. A code that is blank after trimming does
                            // nothing.
                            consultarCodigoEnSACODBAR(context, codigoAsignado.trim()) { existe, error ->
                                if (error != null) {
                                    mensaje = error
                                } else if (existe) {
                                    mensaje = "El código ya está asociado a un producto"
                                    productoSeleccionado = null
                                    textoBusqueda = ""
                                    expanded = false
                                    productosDisponibles = emptyList()
                                } else {
                                    mensaje = null
                                    productoSeleccionado = null
                                    textoBusqueda = ""
                                    expanded = false
                                    productosDisponibles = emptyList()
                                    codigoLibre = true
                                    focusManager.clearFocus()
                                }
                            }
                        }
                    }
                ),
                singleLine = true
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Scanner options: prompt text, beep on success, orientation locked and barcode image
            // enabled. The result comes back through scanLauncher above.
            IconButton(onClick = {
                val options = ScanOptions().apply {
                    setPrompt("Coloca el código de barras dentro del recuadro")
                    setBeepEnabled(true)
                    setOrientationLocked(true)
                    setBarcodeImageEnabled(true)
                }
                scanLauncher.launch(options)
            }) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = "Escanear código")
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Enabled whenever the barcode is non-blank. It repeats the three-way handling used for
        // keyboard Done: error, code already taken, or code free.
        Button(
            onClick = {
                if (codigoAsignado.trim().isNotEmpty()) {
                    consultarCodigoEnSACODBAR(context, codigoAsignado.trim()) { existe, error ->
                        if (error != null) {
                            mensaje = error
                        } else if (existe) {
                            mensaje = "El código ya está asociado a un producto"
                            productoSeleccionado = null
                            textoBusqueda = ""
                            expanded = false
                            productosDisponibles = emptyList()
                        } else {
                            mensaje = null
                            productoSeleccionado = null
                            textoBusqueda = ""
                            expanded = false
                            productosDisponibles = emptyList()
                            codigoLibre = true
                            focusManager.clearFocus()
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = codigoAsignado.isNotBlank(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Confirmar Código")
        }

        // Mensaje de error
        mensaje?.let {
            // The message text is centred across the full width, with a spacer that is present
            // only while a message exists.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = it,
                color = Color.Red,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Búsqueda de producto
        if (isSectionVisible || productoSeleccionado != null) {
            // Visible once the code is confirmed free. After a pick, isSectionVisible turns false,
            // but the second condition keeps the field on screen showing the chosen label.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Typing clears the selection. That disables the assign button, hides the card and
                // lets the debounced search run again on the new text.
                OutlinedTextField(
                    value = textoBusqueda,
                    onValueChange = { newValue ->
                        textoBusqueda = newValue
                        productoSeleccionado = null
                        mensaje = null
                        expanded = true
                    },
                    label = { Text("Buscar producto") },
                    placeholder = { Text("Ingrese código o descripción (mín. 3 caracteres)") },
                    trailingIcon = {
                        if (buscando) {
                            // A 16 dp spinner replaces the icon while a query is running.
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            // The icon switches to SearchOff when there are results. Tapping it
                            // toggles the menu only when the list is non-empty.
                            Icon(
                                if (productosDisponibles.isNotEmpty()) Icons.Default.SearchOff else Icons.Default.Search,
                                contentDescription = "Buscar",
                                modifier = Modifier.clickable {
                                    if (productosDisponibles.isNotEmpty()) {
                                        expanded = !expanded
                                    }
                                }
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions.Default.copy(
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            expanded = false
                        }
                    ),
                    singleLine = true,
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                        .focusRequester(searchFieldFocusRequester)
                )

                // Height is capped at 250 dp, so a full list of 50 results scrolls inside the
                // menu.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.heightIn(max = 250.dp)
                ) {
                    // Branches are checked in order: a running search wins, then the length check,
                    // which counts the untrimmed text, then the empty list. Only then are the real
                    // options listed.
                    when {
                        buscando -> {
                            DropdownMenuItem(
                                text = { Text("Buscando...", color = Color.Gray) },
                                onClick = { }
                            )
                        }
                        textoBusqueda.length < 3 -> {
                            DropdownMenuItem(
                                text = { Text("Ingrese al menos 3 caracteres", color = Color.Gray) },
                                onClick = { }
                            )
                        }
                        productosDisponibles.isEmpty() -> {
                            DropdownMenuItem(
                                text = { Text("No se encontraron productos", color = Color.Gray) },
                                onClick = { }
                            )
                        }
                        else -> {
                            // opcionesDropdown is mapped from productosDisponibles in the same
                            // order. indexOf finds the first equal label, so the index points to
                            // the right product as long as labels are distinct.
                            opcionesDropdown.forEach { option ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = option,
                                            style = MaterialTheme.typography.bodyMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    },
                                    onClick = {
                                        val index = opcionesDropdown.indexOf(option)
                                        if (index >= 0 && index < productosDisponibles.size) {
                                            // The bounds check guards against the list having
                                            // changed between composition and the click.
                                            val productoIndexado = productosDisponibles[index]
                                            productoSeleccionado = productoIndexado
                                            // Writing the label into textoBusqueda does not go
                                            // through onValueChange, so the selection is kept, and
                                            // the search effect runs no search while it is set.
                                            textoBusqueda = "${productoIndexado.codProd} - ${productoIndexado.descrip}"
                                            // Closing the menu and clearing the message leaves
                                            // only the selection card and the enabled assign
                                            // button.
                                            expanded = false
                                            mensaje = null
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Requires a selected product and a non-blank code. The result text is shown either way.
        // The trimmed barcode is inserted, so spaces from a typed code are not stored.
        Button(
            onClick = {
                productoSeleccionado?.let { producto ->
                    asignarCodigo(
                        context,
                        codigoAsignado.trim(),
                        producto.codProd
                    ) { exito, resultado ->
                        mensaje = resultado
                        // Only success resets the form. On failure the code and the selection
                        // stay, so the user can retry.
                        if (exito) {
                            codigoAsignado = ""
                            productoSeleccionado = null
                            textoBusqueda = ""
                            productosDisponibles = emptyList()
                            expanded = false
                            // Clearing codigoAsignado also makes isSectionVisible false, even
                            // though codigoLibre is not reset here. The cursor returns to the
                            // barcode field for the next code.
                            focusRequester.requestFocus()
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = productoSeleccionado != null && codigoAsignado.isNotBlank(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Asignar Código al Producto")
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Información del producto seleccionado
        productoSeleccionado?.let {
            // Shows the three fields that buscarProductosDisponibles fills for the selected
            // product.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF9F9F9)),
                elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Código:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                    Text(it.codProd, style = MaterialTheme.typography.bodyLarge)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Descripción:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                    Text(it.descrip, style = MaterialTheme.typography.bodyLarge)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Categoría:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                    Text(it.categoria, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

// Producto devuelto por la búsqueda para asignar código
data class ProductoCB(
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
    val codAlternos: List<ExistenciaDepositoCB>
)
