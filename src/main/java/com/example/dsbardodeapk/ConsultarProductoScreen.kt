/*
 * Looks up a product in a SQL Server database by a typed or scanned code and shows its costs,
 * prices with tax and stock on a Compose screen. The screen has three entry points: the scanner
 * result, the keyboard Done action and the button. Each one calls consultarProductoEnBD. That
 * function runs on the IO dispatcher, reads connection settings from shared preferences, and
 * queries the configuration factor, the product row and the product's stock per depot. It returns
 * either a Producto of preformatted strings or an error text through a callback on the main
 * thread. The callback writes the screen's remembered state, which recomposes the result card.
 * Amounts travel as strings with '.' grouping and ',' decimals, and formatPriceWithTax parses that
 * format back to add price and tax.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.sql.Connection
import java.sql.DriverManager
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds a price and its tax, both given as strings in the format this file writes ('.' for
 * thousands, ',' for decimals), and returns the sum in that same format with exactly two decimals.
 * For example, "1.234,50" and "197,52" parse to 1234.5 and 197.52, and the result is "1.432,02". A
 * string that still fails to parse after the replacements counts as 0.0, so a bad tax shows just
 * the price instead of throwing.
 */
fun formatPriceWithTax(precioStr: String, impuestoStr: String): String {
    // The separators are set explicitly so the output does not depend on the separators of the
    // device locale.
    val symbols = DecimalFormatSymbols().apply {
        decimalSeparator = ','
        groupingSeparator = '.'
    }
    val df = DecimalFormat("#,##0.00", symbols)

    // --- PARSEO SIMPLIFICADO Y ROBUSTO ---
    // Elimina puntos de miles (si los hubiera) y reemplaza la coma decimal por un punto.
    val precioVal = precioStr.replace(".", "").replace(',', '.').toDoubleOrNull() ?: 0.0
    // As with the price, the order of the two replacements matters. In the other order the new
    // decimal point would be stripped too, so "12,50" would become "12.50" and then 1250.
    val impuestoVal = impuestoStr.replace(".", "").replace(',', '.').toDoubleOrNull() ?: 0.0

    // The sum is rounded once here to two decimals by DecimalFormat's default half-even rounding.
    // The inputs were already rounded to two decimals when the Producto was built.
    return df.format(precioVal + impuestoVal)
}

/**
 * Formats the exchange factor with '.' grouping and ',' decimals, keeping at least two and at most
 * four decimals, so 36.5 shows as "36,50" and 1234.5678 as "1.234,5678".
 */
fun formatFactor(factorDbl: Double): String {
    val symbols = DecimalFormatSymbols().apply {
        decimalSeparator = ','
        groupingSeparator = '.'
    }
    val df = DecimalFormat("#,##0.00##", symbols)

    return df.format(factorDbl)
}

/**
 * Starts the whole lookup for one code on a new coroutine and returns at once; the answer arrives
 * later through onResult on the main dispatcher. Success gives (Producto, null). Incomplete
 * settings, no matching row or any thrown exception give (null, message). Each call opens and
 * closes its own JDBC connection, so separate calls share no database state.
 */
fun consultarProductoEnBD(
    context: Context,
    codigo: String,
    navController: NavHostController,
    onResult: (Producto?, String?) -> Unit
) {
    // The scope is created per call and is not tied to any lifecycle, so the query keeps running
    // and still calls onResult even if the screen is left meanwhile.
    CoroutineScope(Dispatchers.IO).launch {
        // Declared outside the try block so the catch block can close a connection that was opened
        // before the failure.
        var conn: Connection? = null
        try {
            // Connection settings are read from the "conexion_activa" preferences on every call,
            // so any change to them applies on the next lookup.
            val sharedPref = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
            val ip = sharedPref.getString("ip", "") ?: ""
            val db = sharedPref.getString("db", "") ?: ""
            val user = sharedPref.getString("user", "") ?: ""
            val pass = sharedPref.getString("pass", "") ?: ""
            val instancia = sharedPref.getString("instancia", "") ?: ""
            // The port falls back to 1433 when nothing is stored, and the instance stays empty
            // when absent.
            val puerto = sharedPref.getString("puerto", "1433") ?: "1433"

            // Instance and port are optional, but server, database, user and password are
            // required. If any of them is blank, the lookup ends with an error message and no
            // connection is attempted.
            if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) {
                withContext(Dispatchers.Main) {
                    onResult(null, "Configuración de conexión incompleta.")
                }
                return@launch
            }

            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$ip:$puerto/$db"
            }

            // Loads the jTDS driver class so it registers itself with DriverManager before
            // getConnection looks for a driver that accepts the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver")

            conn = DriverManager.getConnection(url, user, pass)

            // --- Obtención del Factor y UsaFactorM ---
            var factorAPK = 1.0
            // These defaults hold when SACONF returns no row: factor 1.0 and mode 0. Mode 0
            // selects the division branch of applyFactor, which makes reference values equal to
            // local ones.
            var usaFactorM = 0
            conn.prepareStatement("SELECT TOP 1 Factor, UsaFactorM FROM SACONF").use { stmtFactor ->
                stmtFactor.executeQuery().use { rsFactor ->
                    if (rsFactor.next()) {
                        factorAPK = rsFactor.getDouble("Factor")
                        usaFactorM = rsFactor.getInt("UsaFactorM")
                        // A zero factor is replaced by 1.0 because applyFactor divides by it
                        // whenever the mode is not 2. Dividing by zero would turn every reference
                        // amount into Infinity.
                        if (factorAPK == 0.0) factorAPK = 1.0
                    }
                }
            }

            // Only mode 2 labels the stored amounts as USD/EUR and makes each reference value the
            // amount times the factor. Every other value, 0 included, is labelled VES and divides
            // by the factor.
            val isUsdMonedaRef = usaFactorM == 2
            val monedaLocalEtiqueta = if (isUsdMonedaRef) "USD/EUR" else "VES"
            val factorFormateado = formatFactor(factorAPK)
            // --- Fin Obtención de Factor/Moneda ---


            // --- Consulta Principal del Producto (llamando FN_DS_TAXPRODUCT_APK) ---
            val stmt = conn.prepareStatement("""
            SELECT TOP 1 
                P.CodProd, P.Descrip, I.Descrip as Categoria,
                P.CostAct, P.CostPro, P.CostAnt,
                P.Precio1, P.Precio2, P.Precio3, P.Existen,
                -- Campos de Impuesto en Moneda Local (Calculados por función)
                CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio1, 1, 0, 0) ELSE 0 END AS MTOTAX1,
                CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio2, 1, 0, 0) ELSE 0 END AS MTOTAX2,
                CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio3, 1, 0, 0) ELSE 0 END AS MTOTAX3
            FROM VW_ADM_PRODUCTOS P
            JOIN SAINSTA I ON P.CodInst = I.CodInst
            LEFT JOIN SACODBAR C ON P.CODPROD = C.CODPROD
            WHERE P.EsEnser = 0 AND P.Activo > 0 AND (C.CodAlte = ? OR P.CodProd = ?)
        """.trimIndent())
            // The same code is bound to both placeholders, so it matches either an alternate code
            // in SACODBAR or the product code itself, also for a product with no alternate code.
            stmt.setString(1, codigo)
            stmt.setString(2, codigo)

            // TOP 1 keeps a single row, so when the code matches several rows only one product is
            // shown. Only products with EsEnser = 0 and Activo > 0 can match. Exempt products
            // (EsExento not 0) get 0 tax at all three price levels. Other products get, for each
            // of Precio1..3, the tax returned by the database function.
            val rs = stmt.executeQuery()

            // When there is no row, the code matched nothing and the else branch reports "Producto
            // no encontrado.".
            if (rs.next()) {
                // Amounts are stored in Producto as text in this format, and formatPriceWithTax
                // parses them back on the screen. Changing these symbols or the pattern here
                // therefore requires the same change in that parser.
                val symbols = DecimalFormatSymbols().apply {
                    decimalSeparator = ','
                    groupingSeparator = '.'
                }
                val df = DecimalFormat("#,##0.00", symbols)

                // 1. Obtener valores brutos de costos y precios (Moneda Local)
                val costact = rs.getDouble("CostAct")
                val costpro = rs.getDouble("CostPro")
                val costant = rs.getDouble("CostAnt")
                val precio1 = rs.getDouble("Precio1")
                // The MTOTAX columns are computed by the query; getDouble returns 0.0 for a SQL
                // NULL, so a missing tax reads as zero.
                val impuesto1 = rs.getDouble("MTOTAX1")
                val precio2 = rs.getDouble("Precio2")
                val impuesto2 = rs.getDouble("MTOTAX2")
                val precio3 = rs.getDouble("Precio3")
                val impuesto3 = rs.getDouble("MTOTAX3")

                // 2. Formatear valores locales
                val costactFormateado = df.format(costact)
                val costproFormateado = df.format(costpro)
                val costantFormateado = df.format(costant)

                val precio1Formateado = df.format(precio1)
                val impuesto1Formateado = df.format(impuesto1)
                val precio2Formateado = df.format(precio2)
                val impuesto2Formateado = df.format(impuesto2)
                val precio3Formateado = df.format(precio3)
                val impuesto3Formateado = df.format(impuesto3)

                // Convierte un valor a la moneda de referencia según el factor
                val applyFactor: (Double) -> Double = { valor ->
                    if (isUsdMonedaRef) valor * factorAPK else valor / factorAPK
                }

                // 3. Calcular y formatear valores de Referencia (basado en applyFactor)
                // Costos Ref
                val costactRefFormateado = df.format(applyFactor(costact))
                // With factor 40 and a mode other than 2, a cost of 400.00 becomes a reference
                // cost of 10,00. With mode 2, a cost of 10.00 becomes 400,00. Each reference value
                // is rounded to two decimals on its own.
                val costproRefFormateado = df.format(applyFactor(costpro))
                val costantRefFormateado = df.format(applyFactor(costant))

                // Precios Ref
                val precioRef1Formateado = df.format(applyFactor(precio1))
                // Reference price and tax are converted and rounded separately. The screen later
                // adds them, so the displayed reference total is the sum of two values that were
                // each rounded.
                val impuestoRef1Formateado = df.format(applyFactor(impuesto1))
                val precioRef2Formateado = df.format(applyFactor(precio2))
                val impuestoRef2Formateado = df.format(applyFactor(impuesto2))
                val precioRef3Formateado = df.format(applyFactor(precio3))
                val impuestoRef3Formateado = df.format(applyFactor(impuesto3))


                // CodProd from the row is the product's own code. It may differ from the scanned
                // code when that code matched an alternate code in SACODBAR, and it is the code
                // the stock query below uses.
                val codProd = rs.getString("CodProd")
                val descrip = rs.getString("Descrip")
                val categoria = rs.getString("Categoria")
                // Total stock comes from the product row and is formatted like money, with two
                // decimals.
                val existenciaTotal = df.format(rs.getDouble("Existen"))
                // Fin de obtención y formato

                // --- Consulta para Existencias por Depósito ---
                val stmtExistencias = conn.prepareStatement("""
                SELECT D.Descrip AS DescripcionDeposito, E.Existen AS CantidadExistencia
                FROM SAEXIS E
                JOIN SADEPO D ON E.CODUBIC = D.CODUBIC
                WHERE E.CODPROD = ?
            """.trimIndent())
                stmtExistencias.setString(1, codProd)
                // Returns one row per SAEXIS entry for this product. The inner join with SADEPO
                // drops entries whose depot code has no SADEPO row.
                val rsExistencias = stmtExistencias.executeQuery()

                // An empty list is valid; the screen then shows only the heading of the stock
                // section.
                val listaExistencias = mutableListOf<ExistenciaDeposito>()
                while (rsExistencias.next()) {
                    val descripcionDeposito = rsExistencias.getString("DescripcionDeposito")
                    val cantidadExistencia = df.format(rsExistencias.getDouble("CantidadExistencia"))

                    listaExistencias.add(
                        ExistenciaDeposito(
                            descripcionDeposito = descripcionDeposito,
                            cantidadExistencia = cantidadExistencia
                        )
                    )
                }
                // --- Fin de consulta por Depósito ---

                conn.close()

                // All amounts go in as preformatted strings, with local and reference values side
                // by side, together with the factor text, the local-currency label and the depot
                // list.
                val producto = Producto(
                    codProd = codProd,
                    descrip = descrip,
                    categoria = categoria,

                    // Campos Moneda Local
                    costact = costactFormateado,
                    costpro = costproFormateado,
                    costant = costantFormateado,
                    precio1 = precio1Formateado,
                    impuesto1 = impuesto1Formateado,
                    precio2 = precio2Formateado,
                    impuesto2 = impuesto2Formateado,
                    precio3 = precio3Formateado,
                    impuesto3 = impuesto3Formateado,

                    // Campos Moneda Referencia
                    costactRef = costactRefFormateado,
                    costproRef = costproRefFormateado,
                    costantRef = costantRefFormateado,
                    precioRef1 = precioRef1Formateado,
                    impuestoRef1 = impuestoRef1Formateado,
                    precioRef2 = precioRef2Formateado,
                    impuestoRef2 = impuestoRef2Formateado,
                    precioRef3 = precioRef3Formateado,
                    impuestoRef3 = impuestoRef3Formateado,

                    // Campos de Factor/Moneda
                    factorFormateado = factorFormateado,
                    monedaLocalEtiqueta = monedaLocalEtiqueta,

                    existenciaTotal = existenciaTotal,
                    existenciasDepositos = listaExistencias
                )

                // Switching to the main dispatcher before calling onResult lets the callback write
                // Compose state directly.
                withContext(Dispatchers.Main) {
                    onResult(producto, null)
                }
            } else {
                withContext(Dispatchers.Main) {
                    onResult(null, "Producto no encontrado.")
                }
                // In the not-found branch the connection is closed only after the callback has
                // returned.
                conn.close()
            }

        } catch (e: Exception) {
            // Any exception ends up here, whether it comes from the driver class lookup, the
            // connection or a query. A connection that was already opened is closed before the
            // error is reported.
            conn?.close()
            Log.e("DB_ERROR", "Error consultando producto: ${e.message}", e)
            // The caller gets the exception message prefixed with "Error: ". A null message is
            // rendered by the string template as the text null.
            withContext(Dispatchers.Main) {
                onResult(null, "Error: ${e.message}")
            }
        }
    }
}


/**
 * Shows the lookup form and, once a product has been returned, a scrollable card with its data.
 * All screen state is held in remember, so it survives recomposition, and it is updated only from
 * the lookup callbacks and the text field.
 */
@Composable
fun ConsultarProductoScreen(navController: NavHostController, context: Context) {
    // Holds the text field content. It is cleared after every answer, success or failure, so the
    // next scan or typed code starts from an empty field.
    var codigo by remember { mutableStateOf("") }
    // Keeps the last successful result. It is cleared only when a lookup fails, not when a scan is
    // cancelled or the user types.
    var producto by remember { mutableStateOf<Producto?>(null) }
    var mensajeError by remember { mutableStateOf<String?>(null) }
    // The text field and every result handler share this requester, so focus returns to the field
    // after each lookup, ready for the next code.
    val focusRequester = remember { FocusRequester() }

    // Remembered at screen level, so the card's scroll position carries over when a new product
    // replaces the old one.
    val scrollState = rememberScrollState()

    // Opens the barcode scanner activity. A null contents value means the scan ended without a
    // code.
    val barcodeLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // The scanned text is used as is, without the trim and the empty check that the typed
            // paths apply.
            codigo = result.contents
            // The same success and failure handling is repeated for the Done action and the
            // button, so a change to one handler has to be made in all three.
            consultarProductoEnBD(context, codigo, navController) { prod, err ->
                if (prod != null) {
                    producto = prod
                    mensajeError = null
                    codigo = ""
                    focusRequester.requestFocus()
                } else {
                    producto = null
                    mensajeError = err
                    codigo = ""
                    focusRequester.requestFocus()
                }
            }
        } else {
            // A cancelled scan leaves producto as it was, so the previous card stays visible below
            // the message.
            mensajeError = "Escaneo cancelado"
        }
    }

    // Runs once when the screen first enters composition. Effects run after composition has
    // attached focusRequester to the text field, so the field is focused on entry.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Padding is applied before background, so the white fill covers only the area inside the 16dp
    // margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top

    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigates to the "home" route instead of popping the back stack.
            IconButton(onClick = { navController.navigate("home") }) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "Volver al menú",
                    tint = Color.Unspecified
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Consulta de Producto",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        }

        Spacer(Modifier.height(20.dp))

        // Input + botón escaneo alineados
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Typing clears any error message but leaves the last product card in place.
            OutlinedTextField(
                value = codigo,
                onValueChange = {
                    codigo = it
                    mensajeError = null
                },
                label = { Text("Ingrese código") },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    val codigoLimpio = codigo.trim()
                    if (codigoLimpio.isNotEmpty()) {
                        // Keyboard Done runs the lookup with the trimmed code; blank input does
                        // nothing.
                        consultarProductoEnBD(context, codigoLimpio, navController) { prod, err ->
                            if (prod != null) {
                                producto = prod
                                mensajeError = null
                                codigo = ""
                                focusRequester.requestFocus()
                            } else {
                                producto = null
                                mensajeError = err
                                codigo = ""
                                focusRequester.requestFocus()
                            }
                        }
                    }
                }),
                singleLine = true
            )
            Spacer(Modifier.width(8.dp))
            // The scanner is set up with a prompt, a beep on success, a locked orientation and the
            // barcode image kept with the result.
            IconButton(
                onClick = {
                    val options = ScanOptions().apply {
                        setPrompt("Coloca el código de barras dentro del recuadro")
                        setBeepEnabled(true)
                        setOrientationLocked(true)
                        setBarcodeImageEnabled(true)
                    }
                    barcodeLauncher.launch(options)
                }
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_scan),
                    contentDescription = "Escanear código",
                    tint = Color.Unspecified
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Botón Consultar
        Button(
            onClick = {
                val codigoLimpio = codigo.trim()
                if (codigoLimpio.isNotEmpty()) {
                    // Does the same as keyboard Done. Pressing the button again before an answer
                    // arrives starts another lookup, and whichever answer arrives last fills the
                    // screen.
                    consultarProductoEnBD(context, codigoLimpio, navController) { prod, err ->
                        if (prod != null) {
                            producto = prod
                            mensajeError = null
                            codigo = ""
                            focusRequester.requestFocus()
                        } else {
                            producto = null
                            mensajeError = err
                            codigo = ""
                            focusRequester.requestFocus()
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Consultar Producto", style = MaterialTheme.typography.bodyLarge)
        }

        // The error line is shown only while mensajeError is non-null.
        mensajeError?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                modifier = Modifier.fillMaxWidth(),
                color = Color.Red,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(24.dp))

        // weight(1f) gives this column the height left below the form, which verticalScroll needs
        // in order to scroll the card inside it.
        producto?.let { prod ->
            Column(                    Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF9F9F9)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text("Código:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                        Text(prod.codProd, style = MaterialTheme.typography.bodyLarge)

                        Spacer(Modifier.height(12.dp))
                        Text("Descripción:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                        Text(prod.descrip, style = MaterialTheme.typography.bodyLarge)

                        Spacer(Modifier.height(12.dp))
                        Text("Categoria:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                        Text(prod.categoria, style = MaterialTheme.typography.bodyLarge)


                        Spacer(Modifier.height(12.dp))
                        // Headings show the currency label chosen from UsaFactorM. Costs are shown
                        // exactly as stored, without tax.
                        Text("Costos (Moneda Local: ${prod.monedaLocalEtiqueta}):",
                            color = Color(0xFF4A90E2),
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Costo Actual:", fontWeight = FontWeight.Medium)
                            Text(prod.costact, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Costo Promedio:", fontWeight = FontWeight.Medium)
                            Text(prod.costpro, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Costo Anterior:", fontWeight = FontWeight.Medium)
                            Text(prod.costant, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(24.dp))
                        Text("Costos (Moneda Ref, Factor: ${prod.factorFormateado}):",
                            color = Color(0xFF1565C0), // Color más distintivo para Referencia
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Costo Actual Ref:", fontWeight = FontWeight.Medium)
                            // Mostramos el costo de referencia
                            Text(prod.costactRef, style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0)))
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Costo Promedio Ref:", fontWeight = FontWeight.Medium)
                            Text(prod.costproRef, style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0)))
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Costo Anterior Ref:", fontWeight = FontWeight.Medium)
                            Text(prod.costantRef, style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0)))
                        }


                        Spacer(Modifier.height(24.dp))
                        Text("Precios (Moneda Local: ${prod.monedaLocalEtiqueta}):",
                            color = Color(0xFF4A90E2),
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))

                        // PRECIOS LOCALES

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Each price line shows the price plus its tax, parsed back from the
                            // Producto strings and summed by formatPriceWithTax. For example,
                            // "100,00" and "16,00" show as "116,00".
                            Text("Precio 1:", fontWeight = FontWeight.Medium)
                            Text(
                                formatPriceWithTax(prod.precio1, prod.impuesto1),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("Precio 2:", fontWeight = FontWeight.Medium)
                            Text(
                                formatPriceWithTax(prod.precio2, prod.impuesto2),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("Precio 3:", fontWeight = FontWeight.Medium)
                            Text(
                                formatPriceWithTax(prod.precio3, prod.impuesto3),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // PRECIOS DE REFERENCIA

                        Spacer(Modifier.height(24.dp))
                        Text("Precios (Moneda Ref, Factor: ${prod.factorFormateado})",
                            color = Color(0xFF1565C0), // Color más distintivo para Referencia
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("Precio Ref 1:", fontWeight = FontWeight.Medium)
                            // A reference total adds the separately converted price and tax, so it
                            // equals the converted local total except for the rounding of each
                            // part.
                            Text(
                                formatPriceWithTax(prod.precioRef1, prod.impuestoRef1),
                                style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0))
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("Precio Ref 2:", fontWeight = FontWeight.Medium)
                            Text(
                                formatPriceWithTax(prod.precioRef2, prod.impuestoRef2),
                                style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0))
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("Precio Ref 3:", fontWeight = FontWeight.Medium)
                            Text(
                                formatPriceWithTax(prod.precioRef3, prod.impuestoRef3),
                                style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0))
                            )
                        }



                        // Total stock is taken from the product row and is not computed from the
                        // depot rows listed below.
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text("Existencia Total:", color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                            Text(prod.existenciaTotal, style = MaterialTheme.typography.bodyLarge)
                        }


                        Spacer(Modifier.height(12.dp))
                        Text("Existencias por Depósito:",
                            color = Color(0xFF4A90E2),
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(12.dp))

                        // Draws one row for each entry the stock query returned, in the order the
                        // database returned them.
                        prod.existenciasDepositos.forEach { deposito ->
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                                Text(deposito.descripcionDeposito, style = MaterialTheme.typography.bodyMedium)
                                Text(deposito.cantidadExistencia, style = MaterialTheme.typography.bodyMedium)
                            }
                            Spacer(Modifier.height(6.dp))
                        }

                    }
                }
            }
        }
    }
}
