package com.example.dsbardodeapk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.MessageQueue
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import java.net.ServerSocket
import java.sql.Connection
import java.sql.DriverManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import com.google.zxing.client.android.Intents
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ErpStandIn
import standin.PlataformaStandIn

/** Runs the app under Robolectric against the SQL and platform stand-ins of stubs/. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(efectos: CoroutineContext = EmptyCoroutineContext) {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(efectos)

    val puerto = ServerSocket(0).use { it.localPort }
    lateinit var nav: NavHostController
    val context: Context get() = compose.activity

    // Under Robolectric the windows of dialogs and popups are never traversed, so the layout that
    // their Compose views wait for is run here, whenever the main looper falls idle.
    private val medirVentanas = MessageQueue.IdleHandler {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val ventanas = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        ventanas.filterIsInstance<View>().forEach(::medir)
        true
    }

    private fun medir(vista: View) {
        if (vista.javaClass.simpleName == "AndroidComposeView") {
            vista.javaClass.getMethod("measureAndLayout", Boolean::class.java).invoke(vista, true)
        }
        if (vista is ViewGroup) (0 until vista.childCount).forEach { medir(vista.getChildAt(it)) }
    }

    @Before
    fun iniciarStandIns() {
        Looper.getMainLooper().queue.addIdleHandler(medirVentanas)
        ErpStandIn.iniciar(puerto)
        PlataformaStandIn.iniciar(0)
    }

    @After
    fun detenerStandIns() {
        ErpStandIn.detener()
        PlataformaStandIn.detener()
    }

    /** The connection fields as a user types them: host:port, database, user, password. */
    val ip get() = "127.0.0.1:$puerto"

    fun sql(): Connection {
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        return DriverManager.getConnection("jdbc:jtds:sqlserver://$ip/${ErpStandIn.BASE_DATOS}", ErpStandIn.USUARIO, ErpStandIn.CLAVE)
    }

    fun <T> consultar(query: String, leer: (java.sql.ResultSet) -> T): List<T> = sql().use { c ->
        c.createStatement().executeQuery(query).use { rs -> buildList { while (rs.next()) add(leer(rs)) } }
    }

    fun ejecutar(sentencia: String) = sql().use { it.createStatement().executeUpdate(sentencia) }

    /** The SQL stand-in's open sessions, the one of this query among them. */
    fun sesionesAbiertas() = consultar("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS") { it.getInt(1) }.single()

    /** Behind login: the active connection that a picked company leaves, with the app's own tables. */
    fun conexionActiva() {
        context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE).edit()
            .putString("ip", "127.0.0.1").putString("puerto", "$puerto").putString("db", ErpStandIn.BASE_DATOS)
            .putString("user", ErpStandIn.USUARIO).putString("pass", ErpStandIn.CLAVE).putString("instancia", "")
            .commit()
        sql().use { crearTablasSiNoExistenCon(it) }
    }

    /** A connection as ConnectionForm saves it: no licence data with it. */
    fun conexionGuardada(nombre: String = "Comercial Demo C.A.", clave: String = ErpStandIn.CLAVE): JSONObject =
        JSONObject().put("nombre", nombre).put("ip", ip).put("instancia", "").put("db", ErpStandIn.BASE_DATOS)
            .put("user", ErpStandIn.USUARIO).put("pass", clave)

    fun guardarConexiones(vararg conexiones: JSONObject) {
        context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE).edit()
            .putString("conexiones", JSONArray(conexiones.toList()).toString()).commit()
    }

    fun conexionesGuardadas() = loadConexiones(context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE))

    /** Shows the app's navigation graph from [ruta], or the whole app from its own start. */
    fun mostrar(ruta: String? = null) {
        compose.activity.setContent {
            if (ruta == null) {
                ToledoApp()
            } else {
                MaterialTheme {
                    nav = rememberNavController()
                    NavHost(nav, startDestination = ruta, builder = appNavGraph(nav))
                }
            }
        }
        compose.waitForIdle()
    }

    /** Hands the scanner's answer back to the activity that launched it; null is a cancelled scan. */
    fun escanear(codigo: String?) {
        val actividad = shadowOf(compose.activity)
        val pedido = actividad.nextStartedActivityForResult
        val datos = Intent().apply { if (codigo != null) putExtra(Intents.Scan.RESULT, codigo) }
        actividad.receiveResult(pedido.intent, if (codigo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, datos)
        compose.waitForIdle()
    }

    fun esperarTexto(texto: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
