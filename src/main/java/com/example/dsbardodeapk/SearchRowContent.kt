/*
 * Draws the trailing end of the search field from shared state and shows exactly one of three
 * things: a spinner while a lookup runs, a clear button once text is typed, or the dropdown arrow
 * otherwise. It reads the MutableState values during composition, so any change to them redraws
 * it.
 */
package com.example.dsbardodeapk

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

// Trailing content of the search field: progress, clear button or dropdown arrow
private class SearchRowContent(
    private val filtroBusqueda: MutableState<String>,
    private val productosDisponibles: MutableState<List<ProductoCB>>,
    private val expanded: MutableState<Boolean>,
    private val focusRequesterBusqueda: FocusRequester,
    private val isSearching: MutableState<Boolean>
) {

    /**
     * The dropdown arrow helper is experimental in Material3, which needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner takes priority over the clear button, so with the text "abc" and a
            // search running, only the progress indicator shows.
            if (isSearching.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            } else if (filtroBusqueda.value.isNotEmpty()) {
                // Keyed on the state holders themselves, not on their values, so the same action
                // is reused while the text changes and is rebuilt only if a holder is replaced.
                val onClick = remember(filtroBusqueda, productosDisponibles, expanded, focusRequesterBusqueda) {
                    ClearSearchAction(
                        focusRequesterBusqueda = focusRequesterBusqueda,
                        filtroBusqueda = filtroBusqueda,
                        productosDisponibles = productosDisponibles,
                        expanded = expanded
                    )
                }
                IconButton(
                    onClick = onClick,
                    content = {
                        Icon(Icons.Default.Clear, contentDescription = null)
                    }
                )
            } else {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = expanded.value
                )
            }
        }
    }
}
