/*
 * Builds one lazy-column row per stored connection object and hands every row the same state
 * holders and preferences through a per-row content builder.
 */
package com.example.dsbardodeapk

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Implementing the function type lets an instance be passed wherever a LazyListScope content
 * lambda is expected.
 */
internal class ConfigConexionItems(
    private val conexionesState: MutableState<List<JSONObject>>,
    private val editingIndexState: MutableState<Int>,
    private val showDialogState: MutableState<Boolean>,
    private val prefs: SharedPreferences
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Pairs each object with its position, so [a, b] becomes [(0, a), (1, b)], read from the
        // state at this call.
        val itemsList: List<Pair<Int, JSONObject>> =
            conexionesState.value.mapIndexed { index, js -> index to js }

        // Default content type: every item maps to null
        val itemContentType: (Pair<Int, JSONObject>) -> Any? = { null }

        // With a null key, rows are tracked by position, so item state follows the index rather
        // than the connection.
        lazyColumn.items(
            count = itemsList.size,
            key = null,
            contentType = { index -> itemContentType(itemsList[index]) },
            itemContent = ConfigConexionItemContent(
                itemsList = itemsList,
                editingIndexState = editingIndexState,
                showDialogState = showDialogState,
                prefs = prefs,
                conexionesState = conexionesState
            )
        )
    }
}
