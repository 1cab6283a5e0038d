/*
 * On run, sends a fixed Spanish user-not-found message to the error callback.
 */
package com.example.dsbardodeapk

internal class ShowUserNotFoundError(
    private val onError: (String) -> Unit
) {
    fun run() {
    onError("Usuario no encontrado.")
    }
}
