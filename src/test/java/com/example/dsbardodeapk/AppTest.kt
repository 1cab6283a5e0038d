package com.example.dsbardodeapk

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import java.net.ServerSocket
import java.sql.Connection
import java.sql.DriverManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ErpStandIn
import standin.PlataformaStandIn

/** Runs the app under Robolectric against the SQL and platform stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val puerto = ServerSocket(0).use { it.localPort }
    lateinit var nav: NavHostController
    val context: Context get() = compose.activity

    @Before
    fun iniciarStandIns() {
        org.robolectric.shadows.ShadowLog.stream = System.out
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

    /** Behind login: the active connection that a picked company leaves, with the app's own tables. */
    fun conexionActiva() {
        context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE).edit()
            .putString("ip", "127.0.0.1").putString("puerto", "$puerto").putString("db", ErpStandIn.BASE_DATOS)
            .putString("user", ErpStandIn.USUARIO).putString("pass", ErpStandIn.CLAVE).putString("instancia", "")
            .commit()
        sql().use { crearTablasSiNoExistenCon(it) }
    }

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

    fun esperarTexto(texto: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
