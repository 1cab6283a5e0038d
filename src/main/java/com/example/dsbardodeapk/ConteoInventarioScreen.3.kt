package com.example.dsbardodeapk

import android.content.Context
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Busca un producto por código o código alterno con existencia en el depósito indicado.
fun cargarProductosDisponiblesE(
    context: Context,
    codigo: String,
    codDeposito: String,
    onResult: (List<ProductoCBC>, String) -> Unit
) {

    // Runs on IO and always ends with one onResult call on Main. An empty message means success,
    // and a non-empty message comes with an empty list.
    CoroutineScope(Dispatchers.IO).launch {

        try {

            val prefs =
                context.getSharedPreferences(
                    "conexion_activa",
                    Context.MODE_PRIVATE
                )

            val ip =
                prefs.getString(
                    "ip",
                    ""
                ) ?: ""

            val bd =
                prefs.getString(
                    "db",
                    ""
                ) ?: ""

            val user =
                prefs.getString(
                    "user",
                    ""
                ) ?: ""

            val pass =
                prefs.getString(
                    "pass",
                    ""
                ) ?: ""

            val instancia =
                prefs.getString(
                    "instancia",
                    ""
                ) ?: ""

            val puerto =
                prefs.getString(
                    "puerto",
                    "1433"
                ) ?: "1433"

            // Instance and port are optional, but host, database, user and password are required.
            // Without them no connection is attempted.
            if (
                ip.isBlank() ||
                bd.isBlank() ||
                user.isBlank() ||
                pass.isBlank()
            ) {

                withContext(Dispatchers.Main) {

                    onResult(
                        emptyList(),
                        "No hay conexión configurada"
                    )
                }

                return@launch
            }

            // The named instance is added as a jTDS property only when it is set. Otherwise the
            // host and port are used directly.
            val url =
                if (instancia.isNotBlank()) {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd;instance=$instancia"

                } else {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd"
                }

            // Loads the jTDS driver so DriverManager can resolve the jdbc:jtds URL.
            Class.forName(
                "net.sourceforge.jtds.jdbc.Driver"
            )

            val conexion =
                DriverManager.getConnection(
                    url,
                    user,
                    pass
                )

            // TOP 1 caps the result at one row, so the list holds zero or one product. The inner
            // join on SACODBAR means only products with at least one alternate-code row are found,
            // even when matching by CodProd.
            val sql = """
        SELECT TOP 1 
            P.CodProd,
            P.Descrip,
            I.Descrip as Categoria,
            P.CostAct,
            P.CostPro,
            P.CostAnt,
            P.Precio1,
            P.Precio2,
            P.Precio3,
            P.Existen,
            CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio1, 1, 0, 0) ELSE 0 END AS MTOTAX1,
            CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio2, 1, 0, 0) ELSE 0 END AS MTOTAX2,
            CASE WHEN P.EsExento = 0 THEN DBO.FN_DS_TAXPRODUCT_APK(P.CodProd, P.Precio3, 1, 0, 0) ELSE 0 END AS MTOTax3
        FROM VW_ADM_PRODUCTOS P
        JOIN SAINSTA I ON P.CodInst = I.CodInst
        JOIN SACODBAR C ON P.CODPROD = C.CODPROD
        JOIN SAEXIS E ON P.CODPROD = E.CodProd
        WHERE P.EsEnser = 0 
          AND P.Activo > 0
          AND (C.CodAlte = ? OR P.CodProd = ?)
          AND E.CodUbic = ? 
        """.trimIndent()

            val stmt =
                conexion.prepareStatement(
                    sql
                )

            // The same code is bound twice so it matches either the alternate code or the product
            // code.
            stmt.setString(1, codigo)
            stmt.setString(2, codigo)
            // Only products with a stock row in this deposit (E.CodUbic) are returned.
            stmt.setString(3, codDeposito)

            val rs =
                stmt.executeQuery()

            val lista =
                mutableListOf<ProductoCBC>()

            while (rs.next()) {

                // All columns, numbers included, are read as strings. Alternate codes are not
                // loaded here and stay empty.
                val producto = ProductoCBC(
                    codProd = rs.getString("CodProd"),
                    descrip = rs.getString("Descrip"),
                    categoria = rs.getString("Categoria"),
                    costAct = rs.getString("CostAct"),
                    costPro = rs.getString("CostPro"),
                    costAnt = rs.getString("CostAnt"),
                    precio1 = rs.getString("Precio1"),
                    p1Bruto = rs.getString("MTOTAX1"),
                    precio2 = rs.getString("Precio2"),
                    p2Bruto = rs.getString("MTOTAX2"),
                    precio3 = rs.getString("Precio3"),
                    p3Bruto = rs.getString("MTOTax3"),
                    existen = rs.getString("Existen"),
                    codAlternos = emptyList()
                )

                lista.add(producto)
            }

            conexion.close()

            withContext(Dispatchers.Main) {

                onResult(
                    lista,
                    ""
                )
            }

        } catch (e: Exception) {

            // Any failure, including a failed connection or SQL error, gives an empty list and the
            // exception message, or a fixed text when the message is null.
            withContext(Dispatchers.Main) {

                onResult(
                    emptyList(),
                    e.message ?: "Error desconocido"
                )
            }
        }
    }
}

/**
 * Loads the active deposits ordered by name and reports them on Main, in the same way as the
 * product search.
 */
fun cargarDepositos(
    context: Context,
    onResult: (List<Deposito>, String) -> Unit
) {

    CoroutineScope(Dispatchers.IO).launch {

        try {

            val prefs =
                context.getSharedPreferences(
                    "conexion_activa",
                    Context.MODE_PRIVATE
                )

            val ip =
                prefs.getString(
                    "ip",
                    ""
                ) ?: ""

            val bd =
                prefs.getString(
                    "db",
                    ""
                ) ?: ""

            val user =
                prefs.getString(
                    "user",
                    ""
                ) ?: ""

            val pass =
                prefs.getString(
                    "pass",
                    ""
                ) ?: ""

            val instancia =
                prefs.getString(
                    "instancia",
                    ""
                ) ?: ""

            val puerto =
                prefs.getString(
                    "puerto",
                    "1433"
                ) ?: "1433"

            // Uses the same required-settings check as the product search. Missing settings give
            // an empty list and a message.
            if (
                ip.isBlank() ||
                bd.isBlank() ||
                user.isBlank() ||
                pass.isBlank()
            ) {

                withContext(Dispatchers.Main) {

                    onResult(
                        emptyList(),
                        "No hay conexión configurada"
                    )
                }

                return@launch
            }

            val url =
                if (instancia.isNotBlank()) {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd;instance=$instancia"

                } else {

                    "jdbc:jtds:sqlserver://$ip:$puerto/$bd"
                }

            Class.forName(
                "net.sourceforge.jtds.jdbc.Driver"
            )

            val conexion =
                DriverManager.getConnection(
                    url,
                    user,
                    pass
                )

            // Activo is compared to the string '1'.
            val consulta = """
        SELECT CodUbic, Descrip
        FROM SADEPO
        WHERE Activo='1'
        ORDER BY Descrip
        """.trimIndent()

            val stmt =
                conexion.prepareStatement(
                    consulta
                )

            val rs =
                stmt.executeQuery()

            val lista =
                mutableListOf<Deposito>()

            while (rs.next()) {

                // The codigo filled from CodUbic is the value the product search takes as
                // codDeposito.
                lista.add(

                    Deposito(

                        codigo =
                        rs.getString(
                            "CodUbic"
                        ),

                        nombre =
                        rs.getString(
                            "Descrip"
                        )
                    )
                )
            }

            conexion.close()

            withContext(Dispatchers.Main) {

                onResult(
                    lista,
                    ""
                )
            }

        } catch (e: Exception) {

            withContext(Dispatchers.Main) {

                onResult(
                    emptyList(),
                    e.message ?: "Error desconocido"
                )
            }
        }
    }
}
