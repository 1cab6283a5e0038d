// Stand-in for the company's SQL Server with its ERP database: an H2 TCP server on loopback whose
// in-memory database is made from erp.sql (the ERP tables and view the app reads and writes, and a
// few sample rows). The app reaches it through the jTDS stand-in in net/sourceforge/jtds/jdbc.
package standin

import java.sql.DriverManager
import org.h2.tools.Server

object ErpStandIn {
    const val BASE_DATOS = "EMPRESA"
    const val USUARIO = "sa"
    const val CLAVE = "clave123"

    private var servidor: Server? = null

    /** Starts the server on [puerto] with the database laid anew from erp.sql. */
    fun iniciar(puerto: Int): Server {
        detener()
        // The connection that creates the database; DB_CLOSE_DELAY keeps it after it closes.
        org.h2.Driver.load()
        DriverManager.getConnection(
            "jdbc:h2:mem:$BASE_DATOS;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", USUARIO, CLAVE
        ).use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute("DROP ALL OBJECTS")
                val esquema = ErpStandIn::class.java.getResource("/erp.sql")!!.readText()
                esquema.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { stmt.execute(it) }
            }
        }
        return Server.createTcpServer("-tcpPort", puerto.toString()).start().also { servidor = it }
    }

    fun detener() {
        servidor?.stop()
        servidor = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = iniciar(args.firstOrNull()?.toInt() ?: 1433)
        println("SQL stand-in: ${server.url}, database $BASE_DATOS, user $USUARIO, password $CLAVE")
    }
}
