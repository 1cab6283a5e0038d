/*
 * On run, sends a fixed Spanish wrong-username-or-password message to the error callback.
 */
package com.example.dsbardodeapk

internal class ShowWrongCredentialsError(
    private val onError: (String) -> Unit
) {
    fun run() {
    onError("Usuario o contraseña incorrectos.")
    }
}
