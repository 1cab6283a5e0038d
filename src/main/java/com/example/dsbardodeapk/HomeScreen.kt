/*
 * Builds the main menu as a centred column with a heading, one full-width outlined button per
 * entry of opciones and a closing exit button back to login. MenuEntrada draws every button, exit
 * included, as an icon followed by its label.
 */
package com.example.dsbardodeapk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Each route here must be a destination of the graph navController was built with, because
 * navigate throws IllegalArgumentException for a route the graph does not know.
 */
@Composable
fun HomeScreen(navController: NavHostController) {
    // Cada entrada: texto, ícono y ruta del NavHost
    val opciones = listOf(
        Triple("Consulta de Producto", R.drawable.ic_price, "consultarProducto"),
        Triple("Asignar Código de Barra", R.drawable.ic_addcodigo, "crearCodigo"),
        Triple("Operación de Inventario", R.drawable.ic_inventory, "operacionInventario"),
        Triple("Conteo de Inventario", R.drawable.ic_codbarra, "conteoInventario"),
        Triple("Ver Conteos", R.drawable.ic_report, "verConteo")
    )
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Menú Principal", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(24.dp))
        opciones.forEach { (texto, icono, ruta) ->
            MenuEntrada(texto, icono) { navController.navigate(ruta) }
        }
        // Salir vacía la pila, así Atrás desde el login no vuelve al menú
        MenuEntrada("Salir", R.drawable.ic_salir) {
            // inclusive = true also pops the graph's own entry, which leaves login as the only
            // destination on the stack.
            navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
        }
    }
}

@Composable
private fun MenuEntrada(texto: String, icono: Int, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The icon has no content description because the label beside it already names the button
        // for accessibility services.
        Image(painter = painterResource(icono), contentDescription = null, modifier = Modifier.size(28.dp))
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the label all the row width left after the 28 dp icon and the 12 dp
        // gap, so a long label wraps inside the button instead of overflowing it.
        Text(texto, modifier = Modifier.weight(1f))
    }
}
