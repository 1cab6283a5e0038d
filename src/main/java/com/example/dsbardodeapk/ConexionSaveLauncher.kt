/*
 * Saves a connection as a chain of checks run in a coroutine on the given scope. It validates the
 * database connection, checks the access email through the API, reads a serial from the database
 * and registers a licence. Only then does it store the connection as JSON and navigate on. A
 * failed step shows a toast, clears loading and ends the coroutine, so each later step runs only
 * after every earlier one succeeded.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConexionSaveLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val idUsuario: MutableState<Int?>,
    private val editingIndex: Int?,
    private val onDismiss: () -> Unit,
    private val onSave: () -> Unit,
    private val navController: NavController,
    private val loading: MutableState<Boolean>,
    private val ip: MutableState<String>,
    private val instancia: MutableState<String>,
    private val db: MutableState<String>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val emailAcceso: MutableState<String>,
    private val nombre: MutableState<String>,
    private val mostrarDialogAcceso: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Loading stays true until a failure branch or the last line clears it, and
            // ConexionButtonLabel reads it to switch its text.
            loading.value = true
            val cliente = validarConexion(ip.value, instancia.value, db.value, user.value, pass.value)
            if (cliente == null) {
                Toast.makeText(context, "Error al validar conexión antes de guardar", Toast.LENGTH_SHORT).show(); loading.value = false; return@launch
            }
            val emailResult = validarConApiCon(emailAcceso.value)
            // Errors from the email check come back as a string starting with "Error", and that
            // string is shown as-is in a long toast.
            if (emailResult.startsWith("Error")) {
                Toast.makeText(context, emailResult, Toast.LENGTH_LONG).show(); loading.value = false; return@launch
            }
            val usuario = parsearUsuarioJson(emailResult)
            if (usuario == null) {
                Toast.makeText(context, "No se pudo obtener idUsuario de la API", Toast.LENGTH_LONG).show(); loading.value = false; return@launch
            }
            // This is written into shared state before the serial lookup, so it stays set even if
            // a later step fails.
            idUsuario.value = usuario.id_usuario
            val serial = obtenerSerialDesdeSACONF(ip.value, instancia.value, db.value, user.value, pass.value)
            if (serial == null) {
                Toast.makeText(context, "No se pudo obtener serial de la base de datos", Toast.LENGTH_SHORT).show(); loading.value = false; return@launch
            }
            // The value is read back from the state just assigned, and the elvis branch handles it
            // still being null.
            val id = idUsuario.value ?: run {
                Toast.makeText(context, "id_usuario no disponible", Toast.LENGTH_LONG).show(); loading.value = false; return@launch
            }
            val licencia = registrarLicenciaCon(id, cliente, serial)
            if (!licencia.exito) {
                Toast.makeText(context, "Error al registrar licencia: ${licencia.mensaje}", Toast.LENGTH_LONG).show(); loading.value = false; return@launch
            }
            val json = JSONObject().apply {
                put("nombre", nombre.value)
                put("ip", ip.value)
                put("instancia", instancia.value)
                put("db", db.value)
                put("user", user.value)
                put("pass", pass.value)
                put("cliente", cliente)
                put("emailAcceso", emailAcceso.value)
                put("serial", serial)
                put("fechaVenc", licencia.fechaVenc)
            }
            // Nothing is saved unless every check above passed, and editingIndex is passed on
            // unchanged.
            guardarConexion(context, json, editingIndex)
            Toast.makeText(context, "✅ Conexión y licencia guardadas", Toast.LENGTH_SHORT).show()
            mostrarDialogAcceso.value = false
            onDismiss(); onSave()
            // With launchSingleTop, a second copy of accesoPlataforma is not pushed when it is
            // already on top.
            navController.navigate("accesoPlataforma") { launchSingleTop = true }
            loading.value = false
        }
    }
}
