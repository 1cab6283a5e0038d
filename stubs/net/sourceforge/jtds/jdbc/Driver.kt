// Stand-in for the jTDS JDBC driver of SQL Server, which cannot run here: it takes the app's
// jdbc:jtds:sqlserver://host:port/db URLs, opens the H2 database "db" on the H2 TCP server at that
// host and port (see standin/ErpStandIn.kt) and translates only what H2 lacks of the app's T-SQL.
package net.sourceforge.jtds.jdbc

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.Statement
import java.util.Properties
import java.util.logging.Logger

class Driver : java.sql.Driver {
    companion object {
        init {
            DriverManager.registerDriver(Driver())
        }

        private val URL = Regex("""jdbc:jtds:sqlserver://([^:/;]+)(?::(\d+))?/([^;]+).*""")
        private val CREAR_TABLA = Regex(
            """^\s*IF NOT EXISTS \(SELECT \* FROM sysobjects WHERE name='\w+' AND xtype='U'\)\s*CREATE TABLE""",
            RegexOption.IGNORE_CASE
        )
        private val BORRAR_FUNCION = Regex(
            """^\s*IF OBJECT_ID\('(?:dbo\.)?(\w+)', 'FN'\) IS NOT NULL\s+DROP FUNCTION""", RegexOption.IGNORE_CASE
        )
        private val CREAR_FUNCION = Regex("""^\s*CREATE FUNCTION (?:dbo\.)?(\w+)""", RegexOption.IGNORE_CASE)
        private val LLAMADA = Regex("""\bdbo\.(\w+)\s*\(""", RegexOption.IGNORE_CASE)
        private val CUERPO = Regex(
            """SELECT\s+@(\w+)\s*=\s*(.*?)\s+FROM\s+(.*?);\s*RETURN\s+(.*?);\s*END\s*$""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        private const val FUNCIONES = "JTDS_FUNCIONES"
    }

    override fun acceptsURL(url: String?) = url?.startsWith("jdbc:jtds:sqlserver://") == true

    override fun connect(url: String?, info: Properties?): Connection? {
        if (!acceptsURL(url)) return null
        // Anything after the database name, such as ;instance= or ;domain=, is dropped here,
        // whereas jTDS reads those properties.
        val partes = URL.matchEntire(url!!) ?: throw java.sql.SQLException("URL no válida: $url")
        val (host, puerto, db) = partes.destructured
        val h2 = org.h2.Driver.load().connect(
            "jdbc:h2:tcp://$host:${puerto.ifEmpty { "1433" }}/mem:$db;MODE=MSSQLServer;IFEXISTS=TRUE", info
        )
        return proxy(Connection::class.java) { metodo, args ->
            if (metodo.name == "prepareStatement" || metodo.name == "prepareCall") args[0] = traducir(h2, args[0] as String)
            val resultado = llamar(h2, metodo, args)
            if (resultado is Statement && metodo.name == "createStatement") sentencia(resultado, h2) else resultado
        }
    }

    // The statements the app runs go through traducir; the function statements are kept aside.
    private fun sentencia(real: Statement, h2: Connection): Statement = proxy(Statement::class.java) { metodo, args ->
        val sql = args.firstOrNull() as? String
        when {
            sql == null || !metodo.name.startsWith("execute") -> llamar(real, metodo, args)
            guardarFuncion(h2, sql) -> if (metodo.name == "execute") false else 0
            else -> llamar(real, metodo, args.also { it[0] = traducir(h2, sql) })
        }
    }

    private fun <T> proxy(tipo: Class<T>, manejar: (Method, Array<Any?>) -> Any?): T =
        tipo.cast(Proxy.newProxyInstance(tipo.classLoader, arrayOf(tipo)) { _, metodo, args ->
            manejar(metodo, args ?: emptyArray())
        })

    private fun llamar(objeto: Any, metodo: Method, args: Array<Any?>): Any? = try {
        metodo.invoke(objeto, *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    // CREATE FUNCTION and its DROP are kept as text in a table, since H2 has no T-SQL functions.
    private fun guardarFuncion(h2: Connection, sql: String): Boolean {
        val nombre = BORRAR_FUNCION.find(sql)?.groupValues?.get(1) ?: CREAR_FUNCION.find(sql)?.groupValues?.get(1)
            ?: return false
        h2.createStatement().use { it.execute("CREATE TABLE IF NOT EXISTS $FUNCIONES (Nombre VARCHAR(128) PRIMARY KEY, Texto CLOB)") }
        h2.prepareStatement("DELETE FROM $FUNCIONES WHERE UPPER(Nombre) = UPPER(?)").use {
            it.setString(1, nombre); it.executeUpdate()
        }
        if (CREAR_FUNCION.containsMatchIn(sql)) {
            h2.prepareStatement("INSERT INTO $FUNCIONES (Nombre, Texto) VALUES (?, ?)").use {
                it.setString(1, nombre); it.setString(2, sql); it.executeUpdate()
            }
        }
        return true
    }

    private fun traducir(h2: Connection, sql: String): String {
        if (CREAR_TABLA.containsMatchIn(sql)) {
            return sql.replace(CREAR_TABLA, "CREATE TABLE IF NOT EXISTS")
                .replace(Regex("""\[dbo]\."""), "")
                .replace(Regex("""\[(\w+)]"""), "$1")
                .replace(Regex("""NOT NULL default (\w+)""", RegexOption.IGNORE_CASE), "DEFAULT $1 NOT NULL")
                .replace(Regex("""\s+CLUSTERED""", RegexOption.IGNORE_CASE), "")
                .replace(Regex("""\s+ON PRIMARY\s*$""", RegexOption.IGNORE_CASE), "")
        }
        return expandirFunciones(h2, sql)
    }

    // A call dbo.F(a, b, …) becomes the body's SELECT as a scalar subquery, with each @param
    // replaced by its argument.
    private fun expandirFunciones(h2: Connection, sql: String): String {
        val llamada = LLAMADA.find(sql) ?: return sql
        val texto = h2.prepareStatement("SELECT Texto FROM $FUNCIONES WHERE UPPER(Nombre) = UPPER(?)").use {
            it.setString(1, llamada.groupValues[1])
            it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        } ?: return sql
        val fin = cierre(sql, llamada.range.last)
        val argumentos = separar(sql.substring(llamada.range.last + 1, fin))
        val cabecera = texto.substring(texto.indexOf('('), texto.indexOf("RETURNS", ignoreCase = true))
        val parametros = Regex("""@(\w+)""").findAll(cabecera).map { it.groupValues[1] }.toList()
        val (variable, expresion, desde, retorno) = CUERPO.find(texto)!!.destructured
        var subconsulta = "(SELECT " + retorno.replace(Regex("@$variable\\b"), "($expresion)") + " FROM $desde)"
        parametros.zip(argumentos).sortedByDescending { it.first.length }.forEach { (p, a) ->
            subconsulta = subconsulta.replace(Regex("@$p\\b", RegexOption.IGNORE_CASE), Regex.escapeReplacement("($a)"))
        }
        return expandirFunciones(h2, sql.substring(0, llamada.range.first) + sinIif(subconsulta) + sql.substring(fin + 1))
    }

    // IIF(c, a, b) → CASE WHEN c THEN a ELSE b END, nested ones included.
    private fun sinIif(sql: String): String {
        val inicio = Regex("""\bIIF\s*\(""", RegexOption.IGNORE_CASE).find(sql) ?: return sql
        val fin = cierre(sql, inicio.range.last)
        val (c, a, b) = separar(sql.substring(inicio.range.last + 1, fin)).map(::sinIif)
        return sinIif(sql.substring(0, inicio.range.first) + "CASE WHEN $c THEN $a ELSE $b END" + sql.substring(fin + 1))
    }

    // Index of the parenthesis that closes the one at abre.
    private fun cierre(sql: String, abre: Int): Int {
        var nivel = 0
        for (i in abre until sql.length) {
            if (sql[i] == '(') nivel++
            if (sql[i] == ')' && --nivel == 0) return i
        }
        throw java.sql.SQLException("Paréntesis sin cerrar en: $sql")
    }

    // Splits on the commas that are not inside parentheses.
    private fun separar(lista: String): List<String> {
        val partes = mutableListOf<String>()
        var nivel = 0
        var desde = 0
        lista.forEachIndexed { i, c ->
            if (c == '(') nivel++
            if (c == ')') nivel--
            if (c == ',' && nivel == 0) { partes.add(lista.substring(desde, i).trim()); desde = i + 1 }
        }
        partes.add(lista.substring(desde).trim())
        return partes
    }

    /**
     * This stub reports no properties, while jTDS describes its connection properties here.
     */
    override fun getPropertyInfo(url: String?, info: Properties?) = emptyArray<DriverPropertyInfo>()
    override fun getMajorVersion() = 1
    override fun getMinorVersion() = 3
    override fun jdbcCompliant() = false
    override fun getParentLogger(): Logger = Logger.getLogger("net.sourceforge.jtds")
}
