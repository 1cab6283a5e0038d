/*
 * Immutable pair of serial and cliente strings, compared by value.
 */
package com.example.dsbardodeapk

data class DatosLicenciaSQL(
    val serial: String,
    val cliente: String
)
