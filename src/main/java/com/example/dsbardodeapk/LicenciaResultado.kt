/*
 * Holds the outcome of a licence check; dias may be null.
 */
package com.example.dsbardodeapk

data class LicenciaResultado(
  val vigente: Boolean,
  val cliente: String,
  val dias: Int?,
  val mensaje: String
)
