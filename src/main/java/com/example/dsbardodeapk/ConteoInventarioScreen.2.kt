package com.example.dsbardodeapk

import android.content.Context
import java.sql.DriverManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves a scanned count for one deposit and, if crearOperacion is set, also creates a pending
 * inventory operation. Returns (success, message for the user) and reports failures through the
 * pair instead of throwing.
 */
fun guardarConteoInventario(

    context: Context,
    deposito: Deposito,
    productos: List<ProductoEscaneado>,
    crearOperacion: Boolean,
    ajustarCeroNoEscaneados: Boolean
): Pair<Boolean, String> {

    try {
        val sharedPreferences = context.getSharedPreferences("conexion_activa", Context.MODE_PRIVATE)
        val ip = sharedPreferences.getString("ip", "") ?: ""
        val db = sharedPreferences.getString("db", "") ?: ""
        val user = sharedPreferences.getString("user", "") ?: ""
        val pass = sharedPreferences.getString("pass", "") ?: ""
        val instancia = sharedPreferences.getString("instancia", "") ?: ""
        val puerto = sharedPreferences.getString("puerto", "1433") ?: "1433"

        if (ip.isBlank() || db.isBlank() || user.isBlank() || pass.isBlank()) {
            return Pair(false, "Error: Parámetros de conexión no configurados")
        }

        val url = if (instancia.isNotBlank()) {
            "jdbc:jtds:sqlserver://$ip:$puerto/$db;instance=$instancia"
        } else {
            "jdbc:jtds:sqlserver://$ip:$puerto/$db"
        }

        Class.forName("net.sourceforge.jtds.jdbc.Driver")

        val connection = DriverManager.getConnection(url, user, pass)
        // Every write from here to the commit below is one transaction, so an exception before the
        // commit leaves nothing saved.
        connection.autoCommit = false

        val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        // The pattern yields 14 digits, and six leading zeros bring it to 20 characters. This
        // string links the count header to its item rows.
        val numeroDocumento = timestamp.padStart(20, '0')
        val codUsua = "001"

        // A failed header insert is only printed; the item rows are still written under the same
        // number.
        try {
            val sqlNroConteo = """
                INSERT INTO DsBarcodeNroConteo_Apk (FechaE, NumeroD, CodUsua, Procesado)
                VALUES (GETDATE(), ?, ?, 0)
            """.trimIndent()
            val psNroConteo = connection.prepareStatement(sqlNroConteo)
            psNroConteo.setString(1, numeroDocumento)
            psNroConteo.setString(2, codUsua)
            psNroConteo.executeUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val sqlItemConteo = """
            INSERT INTO DsBarcodeItemConteo_Apk 
            (CodUsua, CodItem, Descrip, CodUbic, Sistema, Fisico, Procesado, NumeroD, FechaE)
            VALUES (?, ?, ?, ?, ?, ?, 0, ?, GETDATE())
        """.trimIndent()

        val psItemConteo = connection.prepareStatement(sqlItemConteo)

        for (producto in productos) {
            // Stock is read before the zeroing below, so Sistema holds the quantity the system had
            // before this count.
            val cantidadSistema = obtenerExistenciaSistema(connection, producto.codProd, deposito.codUbic)

            psItemConteo.setString(1, codUsua)
            psItemConteo.setString(2, producto.codProd)
            psItemConteo.setString(3, producto.descrip)
            psItemConteo.setString(4, deposito.codUbic)
            psItemConteo.setDouble(5, cantidadSistema)
            psItemConteo.setDouble(6, producto.cantidad.toDouble())
            psItemConteo.setString(7, numeroDocumento)
            psItemConteo.addBatch()
        }

        psItemConteo.executeBatch()

        // Con ajuste y operación activos, poner a 0 los productos NO escaneados
        if (ajustarCeroNoEscaneados && crearOperacion) {
            // Runs inside the same transaction, so a later rollback also undoes the zeroing. Its
            // own errors are printed and the save continues.
            try {
                // Builds one placeholder per scanned product. Parameter 1 is the deposit, so
                // product i binds at index i + 2.
                val codProdList = productos.joinToString(",") { "?" }
                val sqlAjustarCero = """
                    UPDATE SAEXIS 
                    SET Existen = 0 
                    WHERE CodUbic = ? 
                    AND CodProd NOT IN ($codProdList)
                    AND CodProd IN (SELECT CodProd FROM VW_ADM_PRODUCTOS WHERE Activo > 0 AND EsEnser = 0)
                """.trimIndent()

                val psAjuste = connection.prepareStatement(sqlAjustarCero)
                psAjuste.setString(1, deposito.codUbic)
                productos.forEachIndexed { index, producto ->
                    psAjuste.setString(index + 2, producto.codProd)
                }
                psAjuste.executeUpdate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var numeroOperacion = ""

        if (crearOperacion) {

            try {
                val sqlCorrelativo = """
                    SELECT ValueInt, LenCorrel 
                    FROM sacorrelsis 
                    WHERE FieldName = 'PrxOpIEsp'
                """.trimIndent()

                val psCorrelativo = connection.prepareStatement(sqlCorrelativo)
                val rsCorrelativo = psCorrelativo.executeQuery()

                if (rsCorrelativo.next()) {
                    val ultimoNumero = rsCorrelativo.getInt("ValueInt")
                    val longitudCorrel = rsCorrelativo.getInt("LenCorrel")

                    // The stored value is the last number used, so the next one is one higher.
                    // With ValueInt 41 and LenCorrel 10, the result is "0000000042". padStart
                    // never shortens a longer number.
                    val nuevoNumero = ultimoNumero + 1
                    numeroOperacion = nuevoNumero.toString().padStart(longitudCorrel, '0')

                    // Actualizar correlativo
                    val sqlUpdateCorrel = """
                        UPDATE sacorrelsis 
                        SET ValueInt = ? 
                        WHERE FieldName = 'PrxOpIEsp'
                    """.trimIndent()

                    val psUpdateCorrel = connection.prepareStatement(sqlUpdateCorrel)
                    psUpdateCorrel.setInt(1, nuevoNumero)
                    psUpdateCorrel.executeUpdate()
                } else {
                    // If no counter row exists yet, one is created at 1 with length 10, so the
                    // first operation is "0000000001".
                    val sqlInsertCorrel = """
                        INSERT INTO sacorrelsis (FieldName, ValueInt, LenCorrel)
                        VALUES ('PrxOpIEsp', 1, 10)
                    """.trimIndent()

                    val psInsertCorrel = connection.prepareStatement(sqlInsertCorrel)
                    psInsertCorrel.executeUpdate()

                    numeroOperacion = "1".padStart(10, '0')
                }

                val sqlCabecera = """
                    INSERT INTO SAOPEI (CodSucu, TipoOpi, NumeroD, CodEsta, CodUbic, Signo, FechaT, FechaE, CodUsua, Autori, Respon, Monto)
                    VALUES ('00000', 'R', ?, 'APK', ?, 0, GETDATE(), GETDATE(), ?, '', '', 0)
                """.trimIndent()

                val psCabecera = connection.prepareStatement(sqlCabecera)
                psCabecera.setString(1, numeroOperacion)
                psCabecera.setString(2, deposito.codUbic)
                psCabecera.setString(3, codUsua)
                psCabecera.executeUpdate()

                val sqlDetalle = """
                    INSERT INTO SAITEMOPI (CodSucu, TipoOpi, NumeroD, NroLinea, CodItem, CodUbic, Descrip1, Cantidad, ExistAnt, Costo, TotalItem, FechaE, FechaL)
                    VALUES ('00000', 'R', ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), GETDATE())
                """.trimIndent()

                val psDetalle = connection.prepareStatement(sqlDetalle)
                var nroLinea = 0

                for (producto in productos) {
                    nroLinea++
                    val cantidadSistema = obtenerExistenciaSistema(connection, producto.codProd, deposito.codUbic)
                    val costo = obtenerCostoProducto(connection, producto.codProd)
                    // The line total is the counted quantity times the current cost, for example 3
                    // × 2.5 = 7.5.
                    val totalItem = producto.cantidad * costo

                    psDetalle.setString(1, numeroOperacion)
                    psDetalle.setInt(2, nroLinea)
                    psDetalle.setString(3, producto.codProd)
                    psDetalle.setString(4, deposito.codUbic)
                    psDetalle.setString(5, producto.descrip)
                    psDetalle.setInt(6, producto.cantidad)
                    psDetalle.setDouble(7, cantidadSistema)
                    psDetalle.setDouble(8, costo)
                    psDetalle.setDouble(9, totalItem)
                    psDetalle.addBatch()
                }

                psDetalle.executeBatch()

            } catch (e: Exception) {
                // The rollback also discards the count rows and the zeroing. The rethrown
                // exception reaches the outer catch, which returns false with this message.
                connection.rollback()
                e.printStackTrace()
                throw Exception("Error al crear operación de inventario: ${e.message}")
            }
        }

        // Marks the count as processed. Failures here and in the item update below are only
        // printed and do not stop the commit.
        try {
            val sqlFinConteo = """
                UPDATE DsBarcodeNroConteo_Apk 
                SET Procesado = 1 
                WHERE NumeroD = ?
            """.trimIndent()
            val psFinConteo = connection.prepareStatement(sqlFinConteo)
            psFinConteo.setString(1, numeroDocumento)
            psFinConteo.executeUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val sqlFinItems = """
                UPDATE DsBarcodeItemConteo_Apk 
                SET Procesado = 1 
                WHERE NumeroD = ?
            """.trimIndent()
            val psFinItems = connection.prepareStatement(sqlFinItems)
            psFinItems.setString(1, numeroDocumento)
            psFinItems.executeUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        connection.commit()

        // The operation number is shown only when one was actually assigned.
        val mensaje = if (crearOperacion && numeroOperacion.isNotEmpty()) {
            "✅ Inventario procesado correctamente\n\n📋 Operación en espera: $numeroOperacion"
        } else {
            "✅ Inventario procesado correctamente"
        }

        return Pair(true, mensaje)

    } catch (e: Exception) {
        e.printStackTrace()
        return Pair(false, "❌ Error: ${e.message ?: "Error desconocido al procesar el inventario"}")
    }
}

/**
 * Returns 0.0 when the product has no row or the query fails.
 */
fun obtenerCostoProducto(connection: java.sql.Connection, codProd: String): Double {
    var costo = 0.0
    try {
        val sql = "SELECT CostAct FROM VW_ADM_PRODUCTOS WHERE CodProd = ?"
        val ps = connection.prepareStatement(sql)
        ps.setString(1, codProd)
        val rs = ps.executeQuery()
        if (rs.next()) {
            costo = rs.getDouble("CostAct")
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return costo
}
