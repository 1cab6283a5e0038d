/*
 * Renders a Compose screen that collects SQL Server connection details, tests them on a background
 * coroutine and, on success, stores them and leaves for the next screen. Pressing the button runs
 * probarConexion on Dispatchers.IO. It opens a jTDS JDBC connection from the five remembered text
 * fields, prepares the schema through crearTablasSiNoExisten and reads a company name from SACONF.
 * The outcome comes back on the main dispatcher, where guardarConexion appends the JSON record to
 * the "conexiones" array in SharedPreferences and navigation replaces this screen. The local
 * functions read the field state directly, so they use whatever was typed at the moment of the
 * click.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionForm(navController: NavHostController) {
    val context = LocalContext.current
    // Same preferences file that guardarConexion later writes the saved connection list into.
    val prefs = context.getSharedPreferences("conexion_sql", 0)
    val scope = rememberCoroutineScope()

    // Each field is held in remembered state; the local functions below read these variables
    // directly instead of taking parameters.
    var ip by remember { mutableStateOf("") }
    var instancia by remember { mutableStateOf("") }
    var db by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }

    // Holds the status message; its leading ✅ or ❌ picks the text colour below.
    var result by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var keyboardController = LocalSoftwareKeyboardController.current
    // FocusRequesters
    val (ipFocus, instanciaFocus, dbFocus, userFocus, passFocus) = remember { List(5) { FocusRequester() } }

    // Reads the stored JSON array text, where an absent key yields an empty array. It appends the
    // new object and writes the whole array back. No duplicate check is made, so testing the same
    // server twice stores two entries.
    fun guardarConexion(prefs: SharedPreferences, context: Context, conexion: JSONObject) {


        val jsonArray = prefs.getString("conexiones", "[]")
        val conexiones = JSONArray(jsonArray)
        conexiones.put(conexion)
        prefs.edit().putString("conexiones", conexiones.toString()).apply()
    }

    // Runs the statements in order on one Statement and returns true only if all succeed. The
    // first failure skips the rest and returns false, so the tables can exist while the function
    // does not.
    fun crearTablasSiNoExisten(connection: Connection): Boolean {
    try {
        // The IF NOT EXISTS guard on sysobjects user tables ('U') makes creation repeatable:
        // reruns leave existing tables and their rows untouched.
        val stmt = connection.createStatement()

        // Crear tablas si no existen
        stmt.executeUpdate(""" IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='DsBarcodeNroConteo_Apk' AND xtype='U')
CREATE TABLE [dbo].[DsBarcodeNroConteo_Apk](
 [Id] [int] IDENTITY(1,1) NOT NULL,
 [FechaE] [datetime] NULL,
 [NumeroD] [varchar](20) NULL,
 [CodUsua] [varchar](10) NOT NULL,
 [Procesado] [bit] NOT NULL default 0,
  CONSTRAINT [DsBarcodeNroConteo_Apk_IX0] PRIMARY KEY CLUSTERED ([Id] ASC)
 ) ON [PRIMARY]""")
        // The second table uses the same guard. The function after it is dropped and recreated
        // unconditionally because CREATE FUNCTION must start its own batch and cannot sit inside
        // an IF.
        stmt.executeUpdate("""IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='DsBarcodeItemConteo_Apk' AND xtype='U')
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
) ON [PRIMARY]""")


        // Eliminar función existente
        stmt.executeUpdate("""IF OBJECT_ID('dbo.FN_DS_TAXPRODUCT_APK', 'FN') IS NOT NULL
    DROP FUNCTION dbo.FN_DS_TAXPRODUCT_APK""")

        // Crear función con WITH ENCRYPTION
        stmt.executeUpdate("""CREATE FUNCTION dbo.FN_DS_TAXPRODUCT_APK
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
END""")
        // The function just created sums, over the product's tax rows, monto times the purchase or
        // sale flag times @CANTIDAD. Percentage taxes are scaled by @VALUE/100, and fixed taxes by
        // 1/cantempaq when @ESUNID is nonzero. Example: monto 16, percentage, @VALUE 50, @CANTIDAD
        // 2 gives 16*2*0.5 = 16. Inactive or retention taxes join as NULL and add 0, and a product
        // with no rows returns 0.
        return true
    }catch (e: Exception) {
        // Error: loguearlo
        Log.e("SQL_TABLES", "❌ Error: ${e.message}", e)
        // Callers only see false; the cause appears only in the log.
        return false
    }
    }

    //funcion para probar la conexion de acceso
    fun probarConexion(): JSONObject? {
        // Declared outside the try so the catch block can close a connection that opened before a
        // later step threw.
        var conn: Connection? = null
        try {
            // Loading the class registers the jTDS driver with DriverManager so the jdbc:jtds URLs
            // below resolve; if it is absent, ClassNotFoundException lands in the catch.
            Class.forName("net.sourceforge.jtds.jdbc.Driver") // Driver JTDS

            // --- Separar host y puerto si es necesario
            val hostParts = ip.split(":")
            val host = hostParts[0]
            val port = if (hostParts.size > 1) hostParts[1] else "1433" // Puerto por defecto

            // A non-empty instance adds jTDS's instance property to the URL; user and password go
            // as separate arguments, not inside the URL.
            conn = if (instancia.isNotEmpty()) {
                // Con instancia nombrada
                DriverManager.getConnection(
                    "jdbc:jtds:sqlserver://$host:$port/$db;instance=$instancia",
                    user,
                    pass
                )
            } else {
                // Sin instancia
                DriverManager.getConnection(
                    "jdbc:jtds:sqlserver://$host:$port/$db",
                    user,
                    pass
                )
            }

            // --- Crear tablas y función si no existen
            if (!crearTablasSiNoExisten(conn)) {
                // Schema failure is only logged; the test continues and the company-name query
                // alone decides success.
                Log.e("SQL_ERROR", "⚠️ No se pudieron crear/verificar tablas")
            }

            // --- Obtener nombre de la empresa
            val rs = conn.createStatement().executeQuery("SELECT TOP 1 Descrip FROM SACONF")
            // A missing row and a null Descrip both become an empty name.
            val nombre = if (rs.next()) rs.getString("Descrip") ?: "" else ""
            // Closed before the result is built; the JSON carries only plain values, not the
            // connection.
            conn.close()

            // An empty name makes the function return null even though the login worked, so the
            // screen reports an error.
            if (nombre.isNotEmpty()) {
                val obj = JSONObject()
                obj.put("nombre", nombre)
                obj.put("ip", ip)
                obj.put("instancia", instancia)
                obj.put("db", db)
                obj.put("user", user)
                obj.put("pass", pass)
                // The record keeps the fields as typed, including the unsplit host:port text and
                // the password, plus the company name shown in the status message.
                return obj
            }

        } catch (e: Exception) {
            // Closes a connection opened before the failure; it is null when the driver load or
            // the login itself threw.
            conn?.close()
            Log.e("SQL_ERROR", "❌ Error: ${e.message}", e)
        }
        // Null covers both a thrown exception and an empty company name.
        return null
    }

    // Fondo blanco y contenido centrado vertical y horizontalmente
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.servidor_sql),
                contentDescription = "Logo",
                modifier = Modifier
                    .height(100.dp)
                    .padding(bottom = 16.dp)
            )

            Text(
                text = "Conexión SQL",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black,
                modifier = Modifier.padding(bottom = 24.dp),
                textAlign = TextAlign.Center
            )

            OutlinedTextField(
                value = ip,
                onValueChange = { ip = it },
                label = { Text("IP o Host") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(ipFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { instanciaFocus.requestFocus() })
            )
            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = instancia,
                onValueChange = { instancia = it },
                label = { Text("Instancia") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(instanciaFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { dbFocus.requestFocus() })
            )
            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = db,
                onValueChange = { db = it },
                label = { Text("Base de datos") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(dbFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { userFocus.requestFocus() })
            )
            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                label = { Text("Usuario") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(userFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { passFocus.requestFocus() })
            )
            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = pass,
                onValueChange = { pass = it },
                label = { Text("Contraseña") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(passFocus),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    keyboardController?.hide()
                })
            )

            Spacer(modifier = Modifier.height(16.dp))

            Button(
                onClick = {
                    loading = true
                    result = ""
                    scope.launch(Dispatchers.IO) {
                        // Runs on the IO dispatcher because the JDBC calls block; on the main
                        // thread they would freeze the UI.
                        val conexion = probarConexion()
                        // State writes, the SharedPreferences edit and navigation all run back on
                        // the main thread.
                        withContext(Dispatchers.Main) {
                            loading = false
                            if (conexion != null) {
                                guardarConexion(prefs, context, conexion)
                                result = "✅ Conexión guardada: ${conexion.getString("nombre")}"
                                // popUpTo with inclusive removes back-stack entries up to and
                                // including the route "conexion", so Back does not return here.
                                navController.navigate("accesoPlataforma") {
                                    popUpTo("conexion") { inclusive = true }
                                }
                            } else {
                                result = "❌ Error al conectar"
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Probar conexión") }

            Spacer(modifier = Modifier.height(16.dp))

            // The spinner takes precedence, so an old message stays hidden until the new test
            // finishes.
            if (loading) CircularProgressIndicator()
            else if (result.isNotEmpty()) Text(
                text = result,
                color = if (result.startsWith("✅")) Color.Green else Color.Red
            )
        }
    }

    // Solicitar foco inicial
    LaunchedEffect(Unit) { ipFocus.requestFocus() }
}
