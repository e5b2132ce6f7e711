package com.selmerex.signal.alert

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The full-screen guard alert: the level's label and message, and "View" to open the app. */
@Composable
fun GuardAlertScreen(copy: GuardAlertCopy, onView: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, androidx.compose.ui.Alignment.CenterVertically),
        ) {
            Text(copy.label, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            Text(copy.message, style = MaterialTheme.typography.bodyLarge)
            Button(onClick = onView, modifier = Modifier.fillMaxWidth(), content = GuardAlertViewButton.label)
        }
    }
}
