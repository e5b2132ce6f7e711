/*
 * Drives MainActivity's first launch through its Compose screens. The disclaimer is accepted and
 * the permission gate appears, listing what is missing. Robolectric then stands in for the system
 * dialog and grants only the location permissions, which must drop them from the list while
 * Bluetooth scanning stays listed. The compose rule creates the activity, so every check runs
 * against that live activity and its application shadow.
 */
package com.selmerex.signal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun disclaimerThenPermissionsGate() {
        compose.onNodeWithText("Before you start").assertExists()
        compose.onNodeWithText("I understand").performClick()
        compose.onNodeWithText("Grant permissions").assertExists()
        compose.onNodeWithText("Missing: ACCESS_FINE_LOCATION", substring = true).assertExists()
        // The system dialog grants the location permissions only: the message drops them.
        compose.onNodeWithText("Grant permissions").performClick()
        // lastRequestedPermission is only set once the Grant permissions click has made the
        // activity request permissions; it supplies both the request code and the names handed
        // back below.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        val location = asked.requestedPermissions.filter { "LOCATION" in it }.toTypedArray()
        shadowOf(compose.activity.application).grantPermissions(*location)
        // IntArray(location.size) is all zeros, which is PERMISSION_GRANTED for each location
        // entry; the shadow grant above makes those same permissions also read as held when the
        // app checks them.
        compose.activity.onRequestPermissionsResult(asked.requestCode, location, IntArray(location.size))
        compose.onNodeWithText("LOCATION", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Missing: BLUETOOTH_SCAN", substring = true).assertExists()
    }
}
