package com.selmerex.signal.ui

import android.content.Context

import java.io.File

/**
 * Null means no external files directory; a failed Result means only the copy failed.
 */
internal fun writeMapExport(app: Context, file: File, text: String): Result<File>? {
    file.writeText(text)
    // Also keep a copy in the app's external files directory; copy failures are captured, not thrown.
    return app.getExternalFilesDir(null)?.let { dir ->
        runCatching { file.copyTo(File(dir, file.name), overwrite = true) }
    }
}
