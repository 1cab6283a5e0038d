/*
 * Draws the company picker inside an exposed dropdown box. It shows a read-only text field with
 * the chosen connection's name, or a prompt when nothing is chosen. The menu's items are handed to
 * ExposedDropdownMenuItems together with every shared state. The expanded flag is the same state
 * the enclosing box uses, so opening and closing both go through it. Here selectedConexion is only
 * read and expanded is only written on dismiss; the other states pass through untouched.
 */
package com.example.dsbardodeapk

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
class ExposedDropdownContent(
    private val expanded: MutableState<Boolean>,
    private val selectedConexion: MutableState<JSONObject?>,
    private val conexiones: List<JSONObject>,
    private val empresaSeleccionada: MutableState<String?>,
    private val licenciaVigente: MutableState<Boolean?>,
    private val diasLicencia: MutableState<Int?>,
    private val mensaje: MutableState<String>,
    private val mensajeColor: MutableState<Color>,
    private val loading: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val cliente: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
      // The scope is needed because menuAnchor and ExposedDropdownMenu exist only as members of
      // ExposedDropdownMenuBoxScope.
      with(scope) {
        // Read-only field showing the selected company; edits are ignored
        OutlinedTextField(
          value = selectedConexion.value?.optString("nombre") ?: "Seleccionar empresa",
          onValueChange = {},
          modifier = Modifier.menuAnchor().fillMaxWidth(),
          readOnly = true,
          label = { Text("Empresa") }
        )

        ExposedDropdownMenu(
          expanded = expanded.value,
          onDismissRequest = remember(expanded) { { expanded.value = false } }
        ) {
          ExposedDropdownMenuItems(
              conexiones,
              selectedConexion,
              empresaSeleccionada,
              expanded,
              licenciaVigente,
              diasLicencia,
              mensaje,
              mensajeColor,
              loading,
              prefs,
              cliente
          )
        }
      }
    }
}
