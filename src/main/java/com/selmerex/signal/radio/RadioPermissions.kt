/*
 * Builds the runtime permission list for the running API level and checks it against what is
 * granted. missing keeps each required entry that checkSelfPermission reports as not granted, and
 * granted is true only when that list is empty.
 */
package com.selmerex.signal.radio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Runtime permissions the scanner needs, API-gated. */
object RadioPermissions {

    /** Permissions to request at runtime on this API level. */
    fun required(): Array<String> {
        val p = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // From API 31 the split scan and connect permissions replace the legacy BLUETOOTH and
        // BLUETOOTH_ADMIN pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p += Manifest.permission.BLUETOOTH_SCAN
            p += Manifest.permission.BLUETOOTH_CONNECT
        } else {
            p += Manifest.permission.BLUETOOTH
            p += Manifest.permission.BLUETOOTH_ADMIN
        }
        // API 33 and above adds two more entries, so the list holds six entries there and four on
        // older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p += Manifest.permission.NEARBY_WIFI_DEVICES
            p += Manifest.permission.POST_NOTIFICATIONS
        }
        return p.toTypedArray()
    }

    fun missing(context: Context): List<String> =
        required().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    /** True when every permission from [required] is granted. */
    fun granted(context: Context): Boolean = missing(context).isEmpty()
}
