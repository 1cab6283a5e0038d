/*
 * Holds one product record as an immutable value whose costs, prices, taxes and stock totals are
 * all strings, so no parsing or arithmetic happens here.
 */
package com.example.dsbardodeapk

/**
 * As a data class, equals, hashCode and copy use every constructor property, including the
 * existenciasDepositos list, which compares element by element.
 */
data class Producto(
    val codProd: String,
    val descrip: String,
    val categoria: String,
    val costact: String,
    val costpro: String,
    val costant: String,
    val costactRef: String,
    val costproRef: String,
    val costantRef: String,
    val precio1: String,
    val impuesto1: String,
    val precio2: String,
    val impuesto2: String,
    val precio3: String,
    val impuesto3: String,
    val precioRef1: String,
    val impuestoRef1: String,
    val precioRef2: String,
    val impuestoRef2: String,
    val precioRef3: String,
    val impuestoRef3: String,
    val factorFormateado: String,
    val monedaLocalEtiqueta: String,
    val existenciaTotal: String,
    val existenciasDepositos: List<ExistenciaDeposito>
)
