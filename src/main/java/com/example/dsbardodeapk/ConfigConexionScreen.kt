/*
 * Keeps a list of SQL Server connection settings as a JSON array in shared preferences and shows
 * it as an editable list with an add button. Adding or editing opens a dialog whose test button
 * checks the server over jTDS, and a second dialog then asks for an email before saving.
 * validarConexion reads one row from SACONF and also creates two tables and a tax function on that
 * server. The list state, the dialog's edit index and the stored JSON stay in step because every
 * save or delete rewrites the "conexiones" key and the screen then reloads or replaces its list.
 * registrarLicenciaCon and validarConApiCon call the licence server over HTTP GET and turn each
 * reply into a message or a result.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.sql.Connection
import java.sql.DriverManager

/**
 * Drives the screen from three pieces of state: the list read from preferences, whether the dialog
 * shows, and which index it edits. The add button clears the index so the dialog opens empty, and
 * an item's edit button sets it so the dialog opens filled with that entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigConexionScreen(navController: NavController, context: Context) {
    // The preferences name and the "conexiones" key are the same ones that guardarConexion and
    // saveConexiones write, so all of them share one stored array.
    val prefs = context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE)
    // Read only on first composition; after that the list changes only through the delete callback
    // or through the reload that runs after a save.
    var conexiones by remember { mutableStateOf(loadConexiones(prefs)) } // lista en JSON
    var showDialog by remember { mutableStateOf(false) }
    var editingIndex by remember { mutableStateOf<Int?>(null) } // null = nueva, else índice a editar
    // Kept at screen level, outside the dialog, and handed to the save launcher as a MutableState,
    // so its value lives on after the dialog closes and opens again.
    val idUsuario = remember { mutableStateOf<Int?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ConfigConexionScreenTitle() },
                navigationIcon = { BackIconContent(navController)() }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                editingIndex = null
                showDialog = true
            }) {
                // No content description, so screen readers get no label for the add button.
                Icon(Icons.Default.Add, contentDescription = null)
            }
        },
        content = { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                Text("Conexiones guardadas", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(12.dp))
                LazyColumn {
                    // Each row's delete writes preferences itself and passes the shortened list to
                    // onChange, which replaces the screen's copy.
                    conexionesItems(
                        conexiones ,
                        onEdit = { index ->
                            editingIndex = index
                            showDialog = true
                        } ,
                        onChange = { conexiones = it } ,
                        prefs = prefs)
                }
            }
        }
    )

    // PopUp para la crear o editar la secion
    if (showDialog) {
        // Copied into a local val so the null check below smart-casts it to Int.
        val index = editingIndex
        // The edit index must be inside the current list, or the lookup throws.
        val conexionInicial = if (index != null) conexiones[index] else null
        // On save the list is read again from preferences rather than changed in memory, because
        // the save path writes preferences directly.
        ConexionDialog(context , prefs , onDismiss = { showDialog = false } , onSave = {
            showDialog = false
            conexiones = loadConexiones(prefs)
        } , conexionInicial = conexionInicial , navController = navController , idUsuario = idUsuario ,
            editingIndex = editingIndex)
    }
}

/**
 * Holds the form fields and two nested dialogs. The first dialog collects the connection data and
 * its button runs the connection test. The second dialog, shown while mostrarDialogAcceso is true,
 * collects an email and its button runs the save launcher with every field.
 */
@Composable
fun ConexionDialog(
    context: Context,
    prefs: SharedPreferences,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    conexionInicial: JSONObject? = null,
    navController: NavController,
    idUsuario: MutableState<Int?>,
    editingIndex: Int? = null
) {

    // Each field is filled once from conexionInicial. This works because the parent drops the
    // dialog from composition when it closes, so the next opening starts with fresh state.
    // optString returns "" for a missing key, and the elvis covers a null conexionInicial for a
    // new entry.
    val nombre = remember { mutableStateOf(conexionInicial?.optString("nombre", "")?: "") }
    val ip = remember { mutableStateOf(conexionInicial?.optString("ip", "")?: "") }
    val instancia = remember { mutableStateOf(conexionInicial?.optString("instancia", "")?: "") }
    val db = remember { mutableStateOf(conexionInicial?.optString("db", "")?: "") }
    val user = remember { mutableStateOf(conexionInicial?.optString("user", "")?: "") }
    val pass = remember { mutableStateOf(conexionInicial?.optString("pass", "")?: "") }

    // Coroutines started here are tied to the dialog's composition and are cancelled when the
    // dialog closes.
    val scope = rememberCoroutineScope()
    // Shared by both launchers. While it is true the test button is disabled and both confirm
    // buttons read "Probando...".
    val loading = remember { mutableStateOf(false) }

    // Passed to the test launcher so that it can open the email dialog; the email dialog's own
    // cancel button sets it back to false.
    val mostrarDialogAcceso = remember { mutableStateOf(false) }
    val emailAcceso = remember { mutableStateOf("") }

    // PopUp para los datos de la conexion
    AlertDialog(
        onDismissRequest = onDismiss ,
        confirmButton = { // Boton para las Pruebas de coneccion
            Button(onClick = LaunchValidarConexion( scope , context , loading , ip , instancia , db , user , pass ,
                mostrarDialogAcceso) , enabled = !loading.value) {
                ProbarTexto( loading.value )
            }
        } ,
        dismissButton = { OutlinedButton(onClick = onDismiss) { CancelarTexto() } } ,
        title = { Text( if ( conexionInicial == null ) "Nueva conexión" else "Editar conexión") } ,
        text = {
            Column(
                verticalArrangement = Arrangement.Top ,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(value = nombre.value , onValueChange = { nombre.value = it } , label = {
                    EtiquetaNombre()
                } )
                OutlinedTextField(value = ip.value , onValueChange = { ip.value = it } , label = {
                    EtiquetaIp()
                } )
                OutlinedTextField(value = instancia.value , onValueChange = { instancia.value = it } , label = {
                    EtiquetaInstancia()
                } )
                OutlinedTextField(value = db.value , onValueChange = { db.value = it } , label = {
                    EtiquetaDb()
                } )
                OutlinedTextField(value = user.value , onValueChange = { user.value = it } , label = {
                    EtiquetaUser()
                } )
                // The password is only masked on screen; it is held and saved as plain text in the
                // field state.
                OutlinedTextField(value = pass.value ,
                    onValueChange = { pass.value = it } ,
                    label = { EtiquetaPass() } ,
                    visualTransformation = PasswordVisualTransformation() )
            }
        }
    )

    // PopUp para el acceso con el email
    if ( mostrarDialogAcceso.value ) {
        // Shown on top of the connection dialog, which stays composed underneath, so cancelling
        // here goes back to the filled form.
        AlertDialog(
            onDismissRequest = { mostrarDialogAcceso.value = false } ,
            confirmButton = {
                Button(onClick = ConexionSaveLauncher( scope , context , idUsuario , editingIndex , onDismiss ,
                                onSave , navController , loading , ip , instancia , db , user ,
                                pass , emailAcceso , nombre , mostrarDialogAcceso ) ) {
                    // This button is not disabled while loading, unlike the test button.
                    ProbarTexto( loading.value )
                }
            } ,
            dismissButton = {
                // Boton para cerrar el dialogo de acceso
                OutlinedButton( onClick = { mostrarDialogAcceso.value = false } ) {
                    CancelarTexto()
                }
            } ,
            title = { TituloAcceso() } ,
            text = {
                OutlinedTextField( value = emailAcceso.value ,
                    onValueChange = { emailAcceso.value = it } ,
                    modifier = Modifier.fillMaxWidth() ,
                    singleLine = true ,
                    label = { EtiquetaEmail() }  )
            }
        )
    }
}

/* ============================
   Funciones de utilidad
   ============================ */
internal fun loadConexiones(prefs: SharedPreferences): List<JSONObject> {
    // A missing key gives "[]", so the first launch returns an empty list. Malformed JSON or an
    // element that is not an object throws JSONException to the caller.
    val raw = prefs.getString("conexiones", "[]")

    val arr = JSONArray(raw)
    return List( arr.length() ) {
            i -> arr.getJSONObject(i)
    }
}
/**
 * apply() writes to disk in the background, so the list returned here is built from the array in
 * memory, not read back from preferences.
 */
private fun saveConexiones(prefs: SharedPreferences, arr: JSONArray): List<JSONObject> {
    prefs.edit().putString( "conexiones" , arr.toString() ).apply()
    return List( arr.length() ) {
            i -> arr.getJSONObject(i)
    }
}

/**
 * Runs on the IO dispatcher and returns the first NroSerial in SACONF. It returns null both when
 * the table has no rows and when any step fails, so callers cannot tell the two apart.
 */
internal suspend fun obtenerSerialDesdeSACONF(
    ip: String,
    instancia: String,
    db: String,
    user: String,
    pass: String
): String? = withContext( Dispatchers.IO ) {
    try {
        val driver = "net.sourceforge.jtds.jdbc.Driver"
        Class.forName( driver )

        val ipPuerto = ip.split( ":" )
        val host = ipPuerto[0]
        val puerto = if (ipPuerto.size > 1) ipPuerto[1] else "1433"

        // A blank instance leaves out the instance parameter, so the URL connects by host and port
        // only.
        val url = if (instancia.isNotBlank())
            "jdbc:jtds:sqlserver://$host:$puerto/$db;instance=$instancia"
        else
            "jdbc:jtds:sqlserver://$host:$puerto/$db"

        // use closes the connection whether the block returns or throws.
        return@withContext DriverManager.getConnection( url , user , pass ).use { connection ->
            val query = "SELECT TOP 1 NroSerial FROM SACONF"
            val statement = connection.prepareStatement( query )
            val resultSet = statement.executeQuery()

            var serial: String? = null
            if (resultSet.next()) {
                serial = resultSet.getString( "NroSerial" )
            }
            serial
        }
    } catch (e: Exception) {
        Log.e( "SQL_ERROR" , "Error obteniendo serial: ${e.message}" , e )
        return@withContext null
    }
}

/**
 * Tests the settings by reading the first Descrip from SACONF on the IO dispatcher. On the same
 * connection it then creates the app's tables and tax function. A failure in that setup is only
 * logged, so a non-null description can come back even when setup failed.
 */
internal suspend fun validarConexion(ip: String,
                            instancia: String,
                            db: String,
                            user: String,
                            pass: String): String? = withContext( Dispatchers.IO ) {
    try {
        val driver = "net.sourceforge.jtds.jdbc.Driver"
        Class.forName( driver )

        val ipPuerto = ip.split( ":" )
        val host = ipPuerto[0]
        val puerto = if (ipPuerto.size > 1) ipPuerto[1] else "1433"

        val url = if (instancia.isNotBlank())
            "jdbc:jtds:sqlserver://$host:$puerto/$db;instance=$instancia"
        else
            "jdbc:jtds:sqlserver://$host:$puerto/$db"

        return@withContext DriverManager.getConnection( url , user , pass ).use { connection ->
            val query = "SELECT TOP 1 Descrip FROM SACONF"
            val statement = connection.prepareStatement( query )
            val resultSet = statement.executeQuery()

            var descripcion: String? = null
            if (resultSet.next()) {
                descripcion = resultSet.getString( "Descrip" )
            }

            // ✅ Crear tablas y función si no existen
            val creadas = crearTablasSiNoExistenCon( connection )
            if (!creadas) {
                Log.e( "SQL_TABLES" , "❌ Error creando tablas o función" )
            }

            descripcion
        }
    } catch (e: Exception) {
        Log.e( "SQL_ERROR" , "Error validando conexión: ${e.message}" , e )
        return@withContext null
    }
}

/**
 * Runs four statements in a fixed order on one Statement: two conditional CREATE TABLEs, a DROP of
 * the function and a CREATE of the function. Any exception skips the remaining steps and returns
 * false, while steps that already ran stay applied under JDBC's default autocommit.
 */
fun crearTablasSiNoExistenCon(connection: Connection): Boolean {
    return try {
        val statement = connection.createStatement()

        // Tabla DsBarcodeNroConteo_Apk
        val createNroConteo = """
 IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='DsBarcodeNroConteo_Apk' AND xtype='U')
CREATE TABLE [dbo].[DsBarcodeNroConteo_Apk](
 [Id] [int] IDENTITY(1,1) NOT NULL,
 [FechaE] [datetime] NULL,
 [NumeroD] [varchar](20) NULL,
 [CodUsua] [varchar](10) NOT NULL,
 [Procesado] [bit] NOT NULL default 0,
  CONSTRAINT [DsBarcodeNroConteo_Apk_IX0] PRIMARY KEY CLUSTERED ([Id] ASC)
 ) ON [PRIMARY]
""".trimIndent()

        statement.executeUpdate( createNroConteo )

        // Tabla DsBarcodeItemConteo_Apk
        val createItemConteo = """
IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='DsBarcodeItemConteo_Apk' AND xtype='U')
CREATE TABLE [dbo].[DsBarcodeItemConteo_Apk](
[Id] [int] IDENTITY(1,1) NOT NULL,
[CodUsua] [varchar](10) NOT NULL,
[CodItem] [varchar](15) NOT NULL,
[Descrip] [varchar](40) NOT NULL,
[CodUbic] [varchar](10) NOT NULL,
[Sistema] [decimal](28, 4) NOT NULL default 0,
[Fisico] [decimal](28, 4) NOT NULL default 0,
[Procesado] [bit] NOT NULL default 0,
[NumeroD] [varchar](20) NULL,
[FechaE] [datetime] NULL,
 CONSTRAINT [DsBarcodeItemConteo_Apk_IX0] PRIMARY KEY CLUSTERED ([Id] ASC)
) ON [PRIMARY]
""".trimIndent()

        statement.executeUpdate( createItemConteo )

        // Función FN_DS_TAXPRODUCT_APK
        val dropFunction = "IF OBJECT_ID('dbo.FN_DS_TAXPRODUCT_APK', 'FN') IS NOT NULL\n    DROP FUNCTION dbo.FN_DS_TAXPRODUCT_APK"
        // The function is dropped and created again on every call. CREATE FUNCTION must start its
        // own batch, so the drop is sent as a separate statement first.
        statement.executeUpdate( dropFunction )

        // For one product, sums each tax's amount times the quantity, divides by 100 of the value
        // for percentage taxes, and splits fixed taxes by cantempaq when @ESUNID is not 0. For
        // example, a fixed tax of 3 with quantity 4, @ESUNID 1 and cantempaq 12 gives
        // 3*4*(1/12)=1. An inactive or withholding tax fails the join, its flags become NULL and
        // ISNULL turns its part into 0. A product with no tax rows returns 0.
        val createFunction = """
CREATE FUNCTION dbo.FN_DS_TAXPRODUCT_APK
(
    @CODIGOI VARCHAR(20), 
    @VALUE DECIMAL(28,5), 
    @CANTIDAD DECIMAL(28,5), 
    @ESUNID SMALLINT, 
    @ESCOMPRA SMALLINT
) 
RETURNS DECIMAL(28,5) 
WITH ENCRYPTION
AS 
BEGIN
    DECLARE @TAXES DECIMAL(28,5);
    SELECT @TAXES = SUM(
            ISNULL(tp.monto * IIF(@ESCOMPRA=1, tx.EsTaxcompra, tx.EsTaxVenta), 0) 
            * @CANTIDAD
            * IIF(tx.esporct=1, @VALUE/100, 1)
            * IIF(@ESUNID=0, 1, IIF(pr.cantempaq=0, 1, IIF(tx.esporct=1, 1, 1.0/pr.cantempaq)))
        )
    FROM sataxprd tp WITH (NOLOCK)
    LEFT JOIN sataxes tx 
        ON tp.codtaxs = tx.codtaxs
       AND tx.activo = 1
       AND tx.esreten = 0
    INNER JOIN SAPROD pr
        ON pr.codprod = tp.CodProd
    WHERE tp.codprod = @CODIGOI;

    RETURN ISNULL(@TAXES,0);
END
""".trimIndent()

        statement.executeUpdate( createFunction )

        true // ✅ Todo se creó correctamente
    } catch (e: Exception) {
        Log.e( "SQL_TABLES" , "❌ Error: ${e.message}" , e )
        false
    }
}

@Throws(JSONException::class)
private fun guardarConexion(context: Context , conexion: JSONObject) {
    val prefs = context.getSharedPreferences( "conexion_sql" , Context.MODE_PRIVATE )
    val arr = JSONArray( prefs.getString( "conexiones" , "[]" ) )
    arr.put( conexion )
    prefs.edit().putString( "conexiones" , arr.toString() ).apply()
}

/**
 * With an index, org.json's put(index, value) replaces that slot. An index past the end pads the
 * gap with nulls, and a negative index throws JSONException. Without an index the entry is
 * appended.
 */
@Throws(JSONException::class)
internal fun guardarConexion( context: Context , conexion: JSONObject , editingIndex: Int? = null ) {
    val prefs = context.getSharedPreferences( "conexion_sql" , Context.MODE_PRIVATE )
    val arrStr = prefs.getString( "conexiones" , "[]" )
    val arr = JSONArray( arrStr )

    if (editingIndex != null) {
        arr.put( editingIndex , conexion ) // sobrescribir conexión en el índice
    } else {
        arr.put( conexion ) // agregar nueva conexión
    }
    prefs.edit().putString( "conexiones" , arr.toString() ).apply()
}

/**
 * Returns the raw body on HTTP 200. Any other status or any exception returns text that starts
 * with "Error", so the result is a string in every case and never throws.
 */
suspend fun validarConApiCon(email: String): String = withContext( Dispatchers.IO ) {
    try {
        val url = "${urlLicencias()}/BuscarDatosCanal?login=${URLEncoder.encode( email , "UTF-8" )}"
        val conn = URL( url ).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Connect and read each have a 5-second limit, so a silent server fails in about 10
        // seconds at most.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.connect()

        val responseCode = conn.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            response
        } else {
            // Leer error si lo hay
            val errorResponse = conn.errorStream?.bufferedReader()?.use { it.readText() }
            "Error: código $responseCode - ${errorResponse ?: "sin detalles"}"
        }
    } catch (e: Exception) {
        "Error inesperado (${e::class.simpleName}): ${e.message ?: "sin mensaje"}"
    }
}


/**
 * Interprets the licence server's reply. An empty array counts as success with no date. A first
 * element with Error true becomes a failure that holds ErrorMensaje and Canal. Otherwise it
 * succeeds with fecha_venc, or null when that key is missing. A non-200 status or a body that is
 * not a JSON array ends as a failure result, not an exception.
 */
suspend fun registrarLicenciaCon(idUsuario: Int , nombreCliente: String , serial: String): ResultadoRegistro =
    withContext( Dispatchers.IO ) {
        try {
            // Only the client name and the serial are URL-encoded; idUsuario is an Int and goes in
            // as is.
            val url =
                "${urlLicencias()}/GuardarLicencia?id_usuario=$idUsuario&codsistema=21&cliente=${URLEncoder.encode( nombreCliente , "UTF-8" )}&serial=${URLEncoder.encode( serial , "UTF-8" )}&newversion=1"

            val conn = URL( url ).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val jsonArray = JSONArray( response )
                if (jsonArray.length() > 0) {
                    val jsonObject = jsonArray.getJSONObject( 0 )

                    // ✅ si viene Error = true
                    if (jsonObject.optBoolean( "Error" , false )) {
                        val mensaje = jsonObject.optString( "ErrorMensaje" , "Error desconocido" )
                        val canal = jsonObject.optString( "Canal" , "" )
                        return@withContext ResultadoRegistro( false , "$mensaje Canal: $canal" , null )
                    }

                    // ✅ registro exitoso: extraer fecha_venc si existe
                    val fechaVenc = jsonObject.optString( "fecha_venc" , null )
                    return@withContext ResultadoRegistro( true , "Licencia registrada correctamente" , fechaVenc )
                } else {
                    return@withContext ResultadoRegistro( true , "Licencia registrada correctamente" , null )
                }
            } else {
                val errorResponse = conn.errorStream?.bufferedReader()?.use { it.readText() }
                return@withContext ResultadoRegistro(
                    false ,
                    "Error al registrar licencia: código $responseCode - ${errorResponse ?: "sin detalles"}" ,
                    null
                )
            }
        } catch (e: Exception) {
            return@withContext ResultadoRegistro(
                false ,
                "Error inesperado al registrar licencia: ${e.message ?: "sin mensaje"}" ,
                null
            )
        }
    }

/**
 * Base URL of the licence server; the system property "licencias.url" points it at another host.
 */
fun urlLicencias(): String = System.getProperty("licencias.url") ?: "https://licencias.example"

@Composable
private fun ConfigConexionScreenTitle() = Text("Configuración de conexiones")

/**
 * Shared label for both confirm buttons, so both show the loading text while a check runs.
 */
@Composable
private fun ProbarTexto(loading: Boolean) = Text(if (loading) "Probando..." else "Probar")

@Composable
private fun CancelarTexto() = Text("Cancelar")

@Composable
private fun EtiquetaNombre() = Text("Nombre")

@Composable
private fun EtiquetaIp() = Text("IP o Host")

@Composable
private fun EtiquetaInstancia() = Text("Instancia")

@Composable
private fun EtiquetaDb() = Text("Base de datos")

@Composable
private fun EtiquetaUser() = Text("Usuario")

@Composable
private fun EtiquetaPass() = Text("Contraseña")

@Composable
private fun EtiquetaEmail() = Text("Correo electrónico")

@Composable
private fun TituloAcceso() = Text("Acceso a la Plataforma")

// Una fila por conexión guardada; borrar la quita de prefs y entrega la lista nueva
private fun LazyListScope.conexionesItems(
    conexiones: List<JSONObject>,
    onEdit: (Int) -> Unit,
    onChange: (List<JSONObject>) -> Unit,
    prefs: SharedPreferences
) {
    // Rows are keyed by position. Each delete closure holds the list passed in at composition and
    // removes by that index.
    items(conexiones.size) { index ->
        ConexionItem(conexiones[index], onEdit = { onEdit(index) }, onDelete = {
            onChange(eliminarConexion(prefs, conexiones, index))
        })
    }
}

/**
 * Returns item content for a list whose position and stored index can differ; each pair carries
 * the real index into preferences. Edit sets the state holders the screen watches. Delete reads
 * conexionesState at click time, so it works on the latest list.
 */
internal fun ConfigConexionItemContent(
    itemsList: List<Pair<Int, JSONObject>>,
    editingIndexState: MutableState<Int>,
    showDialogState: MutableState<Boolean>,
    prefs: SharedPreferences,
    conexionesState: MutableState<List<JSONObject>>
): @Composable LazyItemScope.(Int) -> Unit = { position ->
    val (index, conexion) = itemsList[position]
    ConexionItem(conexion, onEdit = {
        editingIndexState.value = index
        showDialogState.value = true
    }, onDelete = {
        conexionesState.value = eliminarConexion(prefs, conexionesState.value, index)
    })
}

@Composable
private fun ConexionItem(conexion: JSONObject, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // optString without a fallback shows "" for a missing key, so rows never fail on
                // incomplete entries.
                Text(conexion.optString("nombre"), fontWeight = FontWeight.Bold)
                Text("${conexion.optString("ip")} / ${conexion.optString("db")}")
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Editar") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Eliminar") }
        }
    }
}

/**
 * Drops the entry at index and rewrites the whole array. With three entries and index 1, entries 0
 * and 2 are saved and become the new 0 and 1. An index outside the list removes nothing but still
 * rewrites the array.
 */
private fun eliminarConexion(prefs: SharedPreferences, conexiones: List<JSONObject>, index: Int): List<JSONObject> =
    saveConexiones(prefs, JSONArray(conexiones.filterIndexed { i, _ -> i != index }))
