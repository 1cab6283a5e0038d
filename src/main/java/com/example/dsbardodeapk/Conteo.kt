/*
 * Immutable value holder for an id with numerod and fecha strings.
 */
package com.example.dsbardodeapk

data class Conteo(
    val id: Int,
    val numerod: String,
    val fecha: String
)
