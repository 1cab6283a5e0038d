/*
 * Starts the app's Compose UI by setting ToledoApp as this activity's content.
 */
package com.example.dsbardodeapk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate runs first, before the Compose content is set.
        super.onCreate(savedInstanceState)
        setContent {
            ToledoApp()
        }
    }
}
