package com.example.dsbardodeapk

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

/**
 * Raíz de la app: sin conexiones guardadas empieza en "conexion", con alguna en
 * "accesoPlataforma", que sigue sola a "login" cuando la licencia ya está registrada.
 */
@Composable
fun ToledoApp() {
    MaterialTheme {
        val navController = rememberNavController()
        val context = LocalContext.current
        val inicio = remember {
            val prefs = context.getSharedPreferences("conexion_sql", Context.MODE_PRIVATE)
            if (loadConexiones(prefs).isEmpty()) "conexion" else "accesoPlataforma"
        }
        NavHost(navController = navController, startDestination = inicio, builder = appNavGraph(navController))
    }
}
