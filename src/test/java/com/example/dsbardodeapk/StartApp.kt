package com.example.dsbardodeapk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.ErpStandIn
import standin.PlataformaStandIn

/**
 * The README's start command (not part of `mvn test`): the stand-ins of stubs/, then MainActivity
 * as Android starts it, under Robolectric, and a picture of its first screen in
 * target/pantalla-inicio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        ErpStandIn.iniciar(1433)
        PlataformaStandIn.iniciar(8080)
        try {
            compose.waitForIdle()
            val vista = compose.activity.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            val archivo = File("target/pantalla-inicio.png")
            archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Primera pantalla: ${archivo.absolutePath}")
        } finally {
            ErpStandIn.detener()
            PlataformaStandIn.detener()
        }
    }
}
