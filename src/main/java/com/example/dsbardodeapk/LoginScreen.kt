/*
 * Lets a user pick a saved SQL Server connection and sign in against it. Picking a company writes
 * that connection into the conexion_activa preferences and checks the licence date kept in its
 * saved JSON. Signing in goes through loginUsuario, which looks the user up over jTDS on an IO
 * coroutine and then runs exactly one of four result actions on the main thread. All screen state
 * lives in remembered MutableState values that are handed to the action objects, so the fields,
 * the message and the button label recompose from the same values.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.sql.DriverManager
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The list is read once, when the screen enters composition; a connection saved while this
    // screen stays shown does not appear in the dropdown until the screen is composed anew.
    val conexiones = remember { loadConexiones(context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE)) }
    val prefsActiva = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
    val expanded = remember { mutableStateOf(false) }
    val selectedConexion = remember { mutableStateOf<JSONObject?>(null) }
    val empresaSeleccionada = remember { mutableStateOf<String?>(null) }
    val licenciaVigente = remember { mutableStateOf<Boolean?>(null) }
    val diasLicencia = remember { mutableStateOf<Int?>(null) }
    val cliente = remember { mutableStateOf<String?>(null) }
    val mensaje = remember { mutableStateOf("") }
    val mensajeColor = remember { mutableStateOf(Color.Red) }
    val loading = remember { mutableStateOf(false) }
    val usuario = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val passwordFocusRequester = remember { FocusRequester() }

    // These are recomputed on every recomposition from the picked connection. optString returns an
    // empty string for a missing key, so the elvis fallback matters only while nothing is picked,
    // and the login actions then receive five empty strings.
    val conexion = selectedConexion.value
    val ip = conexion?.optString("ip") ?: ""
    val db = conexion?.optString("db") ?: ""
    val user = conexion?.optString("user") ?: ""
    val pass = conexion?.optString("pass") ?: ""
    val instancia = conexion?.optString("instancia") ?: ""

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Iniciar Sesión", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = NavigateToConfigAction(navController)) {
                Icon(painterResource(R.drawable.ic_settings), contentDescription = "Conexiones", tint = Color.Unspecified)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
            // ExposedDropdownContent is built with the shared states and then invoked with this
            // box's scope as its argument, so it is constructed anew on each recomposition of the
            // box.
            ExposedDropdownContent(
                expanded, selectedConexion, conexiones, empresaSeleccionada, licenciaVigente, diasLicencia,
                mensaje, mensajeColor, loading, prefsActiva, cliente
            )(this)
        }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = usuario.value,
            onValueChange = UsuarioChangeAction(usuario),
            label = { Text("Usuario") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = FocusPasswordAction(passwordFocusRequester))
        )
        OutlinedTextField(
            value = clave.value,
            onValueChange = ClaveChangeAction(clave),
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().focusRequester(passwordFocusRequester),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = LoginKeyboardAction(
                ip, db, user, pass, instancia, navController, context, loading, licenciaVigente,
                usuario, clave, mensaje, mensajeColor
            ))
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = LoginClickAction(
                ip, db, user, pass, instancia, navController, context, loading, licenciaVigente,
                mensaje, usuario, clave, mensajeColor
            ),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (loading.value) "Ingresando..." else "Ingresar")
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(mensaje.value, color = mensajeColor.value)
    }
}

/**
 * Un ítem por conexión guardada. Elegir una la deja como conexión activa (host y puerto por
 * separado) y fija el estado de su licencia.
 */
@Composable
fun ExposedDropdownMenuItems(
    conexiones: List<JSONObject>,
    selectedConexion: MutableState<JSONObject?>,
    empresaSeleccionada: MutableState<String?>,
    expanded: MutableState<Boolean>,
    licenciaVigente: MutableState<Boolean?>,
    diasLicencia: MutableState<Int?>,
    mensaje: MutableState<String>,
    mensajeColor: MutableState<Color>,
    loading: MutableState<Boolean>,
    prefs: SharedPreferences,
    cliente: MutableState<String?>
) {
    // An example of the host split: an ip of "srv:1500" stores ip "srv" and puerto "1500", while a
    // plain "srv" stores puerto "1433". The licence is checked from the saved JSON alone, with no
    // network call. apply() writes the file asynchronously, but the preference values change in
    // memory at once.
    conexiones.forEach { conexion ->
        DropdownMenuItem(
            text = { Text(conexion.optString("nombre")) },
            onClick = {
                selectedConexion.value = conexion
                empresaSeleccionada.value = conexion.optString("nombre")
                expanded.value = false
                val hostPuerto = conexion.optString("ip").split(":")
                prefs.edit()
                    .putString("ip", hostPuerto[0])
                    .putString("puerto", if (hostPuerto.size > 1) hostPuerto[1] else "1433")
                    .putString("db", conexion.optString("db"))
                    .putString("user", conexion.optString("user"))
                    .putString("pass", conexion.optString("pass"))
                    .putString("instancia", conexion.optString("instancia"))
                    .apply()
                val licencia = verificarLicencia(conexion)
                licenciaVigente.value = licencia.vigente
                diasLicencia.value = licencia.dias
                cliente.value = licencia.cliente
                mensaje.value = licencia.mensaje
                mensajeColor.value = if (licencia.vigente) Color(0xFF388E3C) else Color.Red
                loading.value = false
            }
        )
    }
}

/**
 * La licencia de una conexión guardada está vigente solo con una fecha de vencimiento que no haya
 * pasado; sin fecha, dias es null.
 */
fun verificarLicencia(conexion: JSONObject): LicenciaResultado {
    // optString gives "" when the key is absent, so a connection without licence data still has a
    // cliente value to report.
    val cliente = conexion.optString("cliente")
    val vencimiento = try {
        // take(10) keeps the yyyy-MM-dd prefix, so a stored value that carries a time part still
        // parses. An empty or malformed value throws DateTimeParseException.
        LocalDate.parse(conexion.optString("fechaVenc").take(10))
    } catch (e: Exception) {
        // The return leaves verificarLicencia from inside the catch, so any date that cannot be
        // parsed gives a result that is not vigente, with dias null.
        return LicenciaResultado(false, cliente, null, "Licencia no registrada")
    }
    // The value is positive while the expiry date is still ahead: a licence expiring in 3 days
    // gives 3, one expiring today gives 0 and one that expired yesterday gives -1.
    val dias = ChronoUnit.DAYS.between(LocalDate.now(), vencimiento).toInt()
    // With dias >= 0 the expiry day itself still counts as valid, and the licence counts as
    // expired only from the following day.
    return if (dias >= 0) {
        LicenciaResultado(true, cliente, dias, "Licencia vigente: $dias días")
    } else {
        LicenciaResultado(false, cliente, dias, "Licencia vencida")
    }
}

/**
 * Returns at once. The lookup runs on an IO coroutine, and its outcome, chosen as a function
 * reference, is invoked on the main thread.
 */
fun loginUsuario(
    usuario: String,
    clave: String,
    ip: String,
    db: String,
    user: String,
    pass: String,
    instancia: String,
    navController: NavHostController,
    context: Context,
    onError: (String) -> Unit,
    onSuccess: () -> Unit
) {
    // Each call gets a fresh scope that is not tied to any composition, so the work goes on after
    // the screen leaves and cannot be cancelled from here.
    CoroutineScope(Dispatchers.IO).launch {
        // Every branch, the catch included, yields a () -> Unit, so nothing touches UI state on
        // the IO thread.
        val resultado = try {
            val hostPuerto = ip.split(":")
            val puerto = if (hostPuerto.size > 1) hostPuerto[1] else "1433"
            // A non-blank instancia is passed as jTDS's instance property, and the port is still
            // kept in the URL.
            val url = if (instancia.isNotBlank()) {
                "jdbc:jtds:sqlserver://${hostPuerto[0]}:$puerto/$db;instance=$instancia"
            } else {
                "jdbc:jtds:sqlserver://${hostPuerto[0]}:$puerto/$db"
            }
            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            // use closes the connection whether the query returns or throws.
            DriverManager.getConnection(url, user, pass).use { conn ->
                val stmt = conn.prepareStatement("SELECT Clave FROM Usuarios WHERE Usuario = ?")
                stmt.setString(1, usuario)
                val rs = stmt.executeQuery()
                when {
                    !rs.next() -> ShowUserNotFoundError(onError)::run
                    // The comparison with the stored Clave is exact and case-sensitive. A NULL
                    // column reads as null, so it also counts as wrong credentials.
                    rs.getString("Clave") != clave -> ShowWrongCredentialsError(onError)::run
                    else -> NavigateHomeAfterLogin(onSuccess, navController)::run
                }
            }
        } catch (e: Exception) {
            // Any failure ends here, from loading the driver to running the query.
            ShowConnectionError(onError, e)::run
        }
        // The chosen action runs on the main thread, so it may touch navigation and Compose state.
        withContext(Dispatchers.Main) { resultado() }
    }
}
