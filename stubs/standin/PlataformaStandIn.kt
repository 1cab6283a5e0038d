// Stand-in for the vendor's web platform and its licence server (sign-in and licence services are
// not rebuilt): BuscarDatosCanal answers the users listed in usuarios.txt and an error for any other
// e-mail; GuardarLicencia always refuses. The app is pointed at it with the system properties
// plataforma.url and licencias.url.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object PlataformaStandIn {
    private var servidor: HttpServer? = null

    /** Starts on [puerto] of 127.0.0.1 and points the app's platform and licence URLs at it. */
    fun iniciar(puerto: Int): HttpServer {
        detener()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        server.createContext("/BuscarDatosCanal") { ex ->
            val email = parametro(ex, "login")
            val usuario = usuarios().firstOrNull { it[0].equals(email, ignoreCase = true) }
            if (usuario == null) {
                responder(ex, 404, """{"Error":"Usuario no registrado en la plataforma"}""")
            } else {
                val (_, id, nombre, empresa) = usuario
                responder(ex, 200, """[{"id_usuario":$id,"nombre":"$nombre","empresa":"$empresa"}]""")
            }
        }
        server.createContext("/GuardarLicencia") { ex ->
            responder(ex, 200, """[{"Error":true,"ErrorMensaje":"Licencia rechazada por el servidor de licencias.","Canal":""}]""")
        }
        server.start()
        servidor = server
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty("plataforma.url", url)
        System.setProperty("licencias.url", url)
        return server
    }

    fun detener() {
        servidor?.stop(0)
        servidor = null
    }

    // One user a line: email;id_usuario;nombre;empresa
    private fun usuarios(): List<List<String>> =
        PlataformaStandIn::class.java.getResource("/usuarios.txt")!!.readText().lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(";") }

    private fun parametro(ex: HttpExchange, nombre: String): String =
        (ex.requestURI.rawQuery ?: "").split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == nombre }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") } ?: ""

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: String) {
        val bytes = cuerpo.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
