/*
 * Runs the first-use access screen. It checks an email against the platform's BuscarDatosCanal
 * endpoint, reads a serial and client name from the last saved SQL Server connection, and
 * registers that license through GuardarLicencia. The composable AccesoPlataforma holds the screen
 * state and calls three suspend helpers; each moves its network or database work onto
 * Dispatchers.IO and reports failure through its return value instead of throwing. The
 * "datos_usuario" preferences are the shared state: user id, name, company and email are written
 * after validation, serial and client before registration, and licencia_registrada and fecha_venc
 * after it. Once all of those keys are set, a later launch goes straight to the "login" route.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.util.Log
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Shows a waiting text until the startup check finishes, then a form. The form's buttons launch
 * coroutines in the composition's scope, and each coroutine writes its outcome into mensaje and
 * esError.
 */
@Composable
fun AccesoPlataforma(navController: NavHostController) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("datos_usuario", Context.MODE_PRIVATE)
    var correo by remember { mutableStateOf(TextFieldValue("")) }
    var mensaje by remember { mutableStateOf("") }
    var esError by remember { mutableStateOf(false) }
    // Null means no user has been validated yet. It gates the Registrar Licencia button and gets
    // its value from a successful validation.
    var idUsuario by remember { mutableStateOf<Int?>(null) }
    var nombreUsuario by remember { mutableStateOf("") }
    var empresaUsuario by remember { mutableStateOf("") }
    var licenciaRegistrada by remember { mutableStateOf(false) }
    // Starts true so the first compositions show only the waiting text until the startup effect
    // decides whether to navigate or show the form.
    var validandoCorreo by remember { mutableStateOf(true) }
    // Set false only when the server refuses because another channel already holds the license. A
    // later successful validation sets it back to true.
    var habilitarRegistroLicencia by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the screen enters composition. The order is: a
    // complete saved license navigates away; no saved email shows the empty form; otherwise the
    // saved email is validated again.
    LaunchedEffect(Unit) {
        // -1 stands for an absent id and is mapped to null.
        val userId = prefs.getInt("id_usuario", -1)
        idUsuario = if (userId != -1) userId else null
        nombreUsuario = prefs.getString("nombre", "") ?: ""
        empresaUsuario = prefs.getString("empresa", "") ?: ""
        licenciaRegistrada = prefs.getBoolean("licencia_registrada", false)
        val serialGuardado = prefs.getString("serial", null)
        val clienteGuardado = prefs.getString("cliente", null)
        // All four conditions must hold. For example, a serial saved at registration time with
        // licencia_registrada still false falls through to revalidation instead of skipping the
        // screen.
        if (idUsuario != null && serialGuardado != null && clienteGuardado != null && licenciaRegistrada) {
            navController.navigate("login") {
                // inclusive removes accesoPlataforma itself from the back stack, so Back from
                // login cannot return to this screen.
                popUpTo("accesoPlataforma") { inclusive = true }
            }
            return@LaunchedEffect
        }
        val correoGuardado = prefs.getString("email", null)
        // No stored email means no earlier successful validation, so the form appears without a
        // network call.
        if (correoGuardado == null) {
            validandoCorreo = false
            return@LaunchedEffect
        }
        val respuesta = validarConApi(correoGuardado)
        // validarConApi signals every failure with text starting "Error" rather than an exception,
        // so the prefix is the only test available.
        if (!respuesta.startsWith("Error")) {
            val usuario = parsearUsuarioJson(respuesta)
            if (usuario != null) {
                idUsuario = usuario.id_usuario
                nombreUsuario = usuario.nombre
                empresaUsuario = usuario.empresa
                // Refreshes the cached user data with what the server returned before leaving the
                // screen.
                prefs.edit().apply {
                    putInt("id_usuario", idUsuario!!)
                    putString("nombre", nombreUsuario)
                    putString("empresa", empresaUsuario)
                    putString("email", correoGuardado)
                    apply()
                }
                // Here a valid saved email alone is enough to reach login, whether or not
                // licencia_registrada is set.
                navController.navigate("login") {
                    popUpTo("accesoPlataforma") { inclusive = true }
                }
                return@LaunchedEffect
            } else {
                mensaje = "Error al procesar datos del usuario"
                esError = true
            }
        } else {
            mensaje = respuesta
            esError = true
        }
        // Reached only on the failure paths, so the form opens with the error already shown.
        validandoCorreo = false
    }

    // The early return skips the form entirely. When the effect sets validandoCorreo to false,
    // recomposition draws the form.
    if (validandoCorreo) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text("Validando acceso, por favor espera...")
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Acceso a la Plataforma",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 24.dp)
        )

        OutlinedTextField(
            value = correo,
            onValueChange = { correo = it },
            label = { Text("Correo electrónico") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Spacer(modifier = Modifier.height(16.dp))

        Button(
            onClick = {
                if (Patterns.EMAIL_ADDRESS.matcher(correo.text).matches()) {
                    mensaje = "Validando..."
                    esError = false
                    // The coroutine belongs to the composition, so leaving the screen cancels a
                    // validation still in progress.
                    scope.launch {
                        val respuesta = validarConApi(correo.text)
                        println("Respuesta API: $respuesta")

                        if (respuesta.startsWith("Error")) {
                            mensaje = respuesta
                            esError = true
                        } else {
                            val usuario = parsearUsuarioJson(respuesta)
                            if (usuario != null) {
                                idUsuario = usuario.id_usuario
                                nombreUsuario = usuario.nombre
                                empresaUsuario = usuario.empresa
                                mensaje = "Conexión exitosa: $nombreUsuario - $empresaUsuario"
                                esError = false
                                // Shows the register button again after an earlier refusal for
                                // another channel.
                                habilitarRegistroLicencia = true
                                // The email is saved only on success. Its presence is what makes
                                // the startup effect revalidate on the next launch.
                                prefs.edit().apply {
                                    putString("email", correo.text)
                                    putInt("id_usuario", idUsuario!!)
                                    putString("nombre", nombreUsuario)
                                    putString("empresa", empresaUsuario)
                                    apply()
                                }
                            } else {
                                mensaje = "Error al procesar datos del usuario"
                                esError = true
                            }
                        }
                    }
                } else {
                    mensaje = "Por favor, ingresa un correo válido"
                    esError = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !licenciaRegistrada,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF4A90E2)
            )
        ) {
            Text("Validar")
        }

        Spacer(modifier = Modifier.height(16.dp))


        // Shown only when a user id is known, no license is registered and registration has not
        // been blocked.
        if (idUsuario != null && !licenciaRegistrada && habilitarRegistroLicencia) {
            Button(
                onClick = {
                    scope.launch {

                        val datosLicencia = obtenerDatosLicenciaSQL(context)
                        if (datosLicencia != null) {
                            // Serial and client are stored before the server call, so they stay
                            // even if registration fails. The startup check still needs
                            // licencia_registrada, so the screen is not skipped.
                            prefs.edit().apply {
                                putString("serial", datosLicencia.serial)
                                putString("cliente", datosLicencia.cliente)
                                apply()
                            }

                            val resultado = registrarLicencia(idUsuario!!, datosLicencia.cliente, datosLicencia.serial)
                            mensaje = resultado.mensaje
                            // esError simply mirrors the server outcome.
                            esError = !resultado.exito
                            if (resultado.exito) {
                                licenciaRegistrada = true
                                // The expiry date is stored only when GuardarLicencia sent one.
                                resultado.fechaVenc?.let { fechaVenc ->
                                    prefs.edit().putString("fecha_venc", fechaVenc).apply()
                                }
                                // This flag, together with the id, serial and client, lets the
                                // startup effect skip this screen from then on.
                                prefs.edit().putBoolean("licencia_registrada", true).apply()
                                navController.navigate("login") {
                                    popUpTo("accesoPlataforma") { inclusive = true }
                                }
                            } else if (resultado.mensaje.contains("Licencia ya Registrada por Otro Canal")) {

                                // Matched against the message built by registrarLicencia, which
                                // starts with the server's ErrorMensaje.
                                habilitarRegistroLicencia = false
                            }
                        } else {
                            mensaje = "No se pudo obtener datos de licencia desde SQL Server"
                            esError = true
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Registrar Licencia")
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Single status line: red for errors, green for progress and success.
        Text(
            text = mensaje,
            color = if (esError) Color.Red else Color(0xFF4CAF50)
        )
    }
}

/**
 * Pulls the first match of each of the three keys out of the raw text instead of parsing JSON, so
 * an object or an array wrapper both work. It returns null if any key is missing. For example,
 * [{"id_usuario": 42, "nombre":"A","empresa":"B"}] gives Usuario(42, "A", "B").
 */
fun parsearUsuarioJson(jsonString: String): Usuario? {
    return try {
        // \d+ accepts only unsigned digits. The string patterns need at least one character, so
        // "nombre":"" gives no match and a null result.
        val regexId = """"id_usuario"\s*:\s*(\d+)""".toRegex()
        val regexNombre = """"nombre"\s*:\s*"([^"]+)"""".toRegex()
        val regexEmpresa = """"empresa"\s*:\s*"([^"]+)"""".toRegex()
        val matchId = regexId.find(jsonString)
        val matchNombre = regexNombre.find(jsonString)
        val matchEmpresa = regexEmpresa.find(jsonString)
        if (matchId != null && matchNombre != null && matchEmpresa != null) {
            Usuario(
                id_usuario = matchId.groupValues[1].toInt(),
                nombre = matchNombre.groupValues[1],
                empresa = matchEmpresa.groupValues[1]
            )
        } else {
            null
        }
    } catch (e: Exception) {
        // Reached when toInt overflows. For example, an id of 3000000000 exceeds Int range, so the
        // result is null, just like a missing field.
        e.printStackTrace()
        null
    }
}

/**
 * Returns the response body on success. On failure it returns text beginning "Error: código" or
 * "Error inesperado", both of which callers detect by the "Error" prefix.
 */
suspend fun validarConApi(email: String): String {
    return withContext(Dispatchers.IO) {
        try {
            // The email is URL-encoded, so "a+b@x" is sent as "a%2Bb%40x".
            val url = urlPlataforma() + "/BuscarDatosCanal?login=" + URLEncoder.encode(email, "UTF-8")
            val conexion = URL(url).openConnection() as HttpURLConnection
            conexion.apply {
                requestMethod = "GET"
                // Five-second limits for connecting and reading. Exceeding either throws, and the
                // catch turns it into an "Error inesperado" string.
                connectTimeout = 5000
                readTimeout = 5000
                connect()
            }
            val codigo = conexion.responseCode
            // Only 200 counts as success; any other code, including other 2xx codes, becomes an
            // error string.
            if (codigo == 200) {
                conexion.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream can be null, in which case the message says "sin detalles".
                val error = conexion.errorStream?.bufferedReader()?.use { it.readText() }
                "Error: código $codigo - ${error ?: "sin detalles"}"
            }
        } catch (e: Exception) {
            // The simple class name, such as SocketTimeoutException, tells apart failure kinds
            // that may have similar messages.
            val tipo = e::class.simpleName
            val mensaje = e.message ?: "sin mensaje"
            "Error inesperado ($tipo): $mensaje"
        }
    }
}

/**
 * Returns null for every failure: no saved connections, a missing JSON field, a driver or
 * connection error, or an empty table. Each case is logged under SQL_ERROR.
 */
suspend fun obtenerDatosLicenciaSQL(context: Context): DatosLicenciaSQL? {
    return withContext(Dispatchers.IO) {
        try {
            val prefsConexion = context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE)
            // The "[]" default makes a missing key behave like an empty list.
            val conexionesJson = prefsConexion.getString("conexiones", "[]")
            val arr = JSONArray(conexionesJson)
            if (arr.length() == 0) {
                Log.e("SQL_ERROR", "No hay conexiones guardadas")
                return@withContext null
            }
            // Se usa la última conexión guardada
            val ultima = arr.getJSONObject(arr.length() - 1)
            val ip = ultima.getString("ip")
            // Only instancia is optional. A missing ip, db, user or pass makes getString throw,
            // which the catch turns into null.
            val instancia = ultima.optString("instancia", "")
            val db = ultima.getString("db")
            val user = ultima.getString("user")
            val pass = ultima.getString("pass")
            // ip may carry a port. "srv:1500" gives server srv and port 1500, while plain "srv"
            // falls back to port 1433.
            val partes = ip.split(":")
            val server = partes[0]
            val port = if (partes.size > 1) partes[1] else "1433"
            // Loads the jTDS driver class so DriverManager can find a driver for the jdbc:jtds
            // URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            val url = if (instancia.isNotEmpty()) {
                "jdbc:jtds:sqlserver://$server:$port/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://$server:$port/$db"
            }
            // use closes the connection when the block ends, including when the query throws.
            DriverManager.getConnection(url, user, pass).use { conn ->
                val sql = "SELECT TOP 1 NroSerial, Descrip FROM SACONF"
                val stmt = conn.prepareStatement(sql)
                val rs = stmt.executeQuery()
                // Only the first row is read. Null columns become empty strings, so a row always
                // yields a result.
                if (rs.next()) {
                    DatosLicenciaSQL(
                        serial = rs.getString("NroSerial") ?: "",
                        cliente = rs.getString("Descrip") ?: ""
                    )
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("SQL_ERROR", "Error en obtenerDatosLicenciaSQL: ${e.message}", e)
            null
        }
    }
}

/**
 * Sends the registration as a GET request and turns every outcome, including exceptions, into a
 * ResultadoRegistro instead of throwing.
 */
suspend fun registrarLicencia(
    idUsuario: Int,
    nombreCliente: String,
    serial: String
): ResultadoRegistro {
    return withContext(Dispatchers.IO) {
        try {
            // codsistema and newversion are fixed values. Client and serial are URL-encoded, and
            // the id goes in as a plain number.
            val url = urlPlataforma() + "/GuardarLicencia?" +
                    "id_usuario=$idUsuario&codsistema=21&cliente=${URLEncoder.encode(nombreCliente, "UTF-8")}" +
                    "&serial=${URLEncoder.encode(serial, "UTF-8")}&newversion=1"
            val conexion = URL(url).openConnection() as HttpURLConnection
            conexion.apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                connect()
            }
            val codigo = conexion.responseCode
            if (codigo == 200) {
                val respuesta = conexion.inputStream.bufferedReader().use { it.readText() }
                // A body that is not a JSON array throws, and the catch turns it into a failed
                // result.
                val jsonArray = JSONArray(respuesta)
                if (jsonArray.length() > 0) {
                    val jsonObject = jsonArray.getJSONObject(0)
                    // The first element's Error flag decides the outcome. For example,
                    // ErrorMensaje "Licencia ya Registrada por Otro Canal" with Canal "C1"
                    // produces "Licencia ya Registrada por Otro Canal Canal: C1".
                    val error = jsonObject.optBoolean("Error", false)
                    if (error) {
                        val errorMensaje = jsonObject.optString("ErrorMensaje", "Error desconocido")
                        val canal = jsonObject.optString("Canal", "")
                        ResultadoRegistro(false, "$errorMensaje Canal: $canal", null)
                    } else {
                        // With null as the default, fechaVenc stays null when the key is absent,
                        // and the screen then stores no date.
                        val fechaVenc = jsonObject.optString("fecha_venc", null)
                        ResultadoRegistro(true, "Licencia registrada correctamente", fechaVenc)
                    }
                } else {
                    // An empty array is treated as a success with no expiry date.
                    ResultadoRegistro(true, "Licencia registrada correctamente", null)
                }
            } else {
                val error = conexion.errorStream?.bufferedReader()?.use { it.readText() }
                ResultadoRegistro(false, "Error al registrar licencia: código $codigo - ${error ?: "sin detalles"}", null)
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout, becomes a failure that carries the exception's
            // message.
            ResultadoRegistro(false, "Error inesperado al registrar licencia: ${e.message ?: "sin mensaje"}", null)
        }
    }
}

// Usuario de la plataforma, como lo entrega BuscarDatosCanal
data class Usuario(
    val id_usuario: Int,
    val nombre: String,
    val empresa: String
)

// Resultado de GuardarLicencia; fechaVenc solo viene cuando el registro fue aceptado
data class ResultadoRegistro(
    val exito: Boolean,
    val mensaje: String,
    val fechaVenc: String?
)

/**
 * Base URL of the platform; the system property "plataforma.url" points it at another host.
 */
fun urlPlataforma(): String = System.getProperty("plataforma.url") ?: "https://api.example"
