/*
 * Tells the user how PDF generation went, using long toasts. On success it also tries to open the
 * file in an external viewer through a FileProvider URI and an app chooser.
 */
package com.example.dsbardodeapk

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider

internal fun showPdfGenerated(context: Context, file: java.io.File) {
    Toast.makeText(
        context,
        "✅ PDF generado en ${file.absolutePath}",
        Toast.LENGTH_LONG
    ).show()
    try {
        // The authority is the package name plus ".provider". If the file is outside the
        // provider's configured paths, this call throws, and the catch below shows the same
        // no-viewer toast.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // The read grant lets the chosen viewer open the content URI. NO_HISTORY keeps the
            // viewer out of the back stack once the user leaves it.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        val chooser = Intent.createChooser(intent, "Abrir PDF con:")
        context.startActivity(chooser)
    } catch (_: Exception) {
        Toast.makeText(
            context,
            "⚠️ No hay visor de PDF instalado",
            Toast.LENGTH_LONG
        ).show()
    }
}

internal fun showPdfError(context: Context, e: Exception) {
    // Only the exception message is shown. If the message is null, the text reads "null".
    Toast.makeText(
        context,
        "❌ Error generando PDF: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
