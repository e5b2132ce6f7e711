package com.selmerex.signal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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
    }
}
