package com.selmerex.signal.ui

import android.content.Context

import java.io.File

internal fun writeSitExport(app: Context, file: File, text: String): Result<File>? {
    // Written first so the copy reads the finished file; errors here propagate.
    file.writeText(text)
    // Also keep a copy in the app's external files directory; copy failures are captured, not thrown.
    return app.getExternalFilesDir(null)?.let { dir ->
        runCatching { file.copyTo(File(dir, file.name), overwrite = true) }
    }
}
