package com.selmerex.signal.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selmerex.signal.domain.Fleet

/**
 * decodeCount is fixed when this section is built and is not derived from fleet here.
 */
internal class DecodeRowSection(
    private val onOpenDecode: (Fleet) -> Unit,
    private val fleet: MutableState<Fleet>,
    private val decodeCount: Int,
) {
    // Clickable row showing how many decode fields are set; opens the decode editor for the current fleet.
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Row(Modifier.fillMaxWidth().clickable {
            // This passes the fleet as it is at click time, so rule edits made on this screen
            // reach the decode editor.
            onOpenDecode(fleet.value)
        }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Zero shows "None". Any other count shows as a number, e.g. 3 gives "3 fields".
            Text(
                if (decodeCount == 0) "None" else "$decodeCount fields",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        }
        Text("Optional. After this signature matches, map cleartext BLE bytes to labels. Encrypted payloads stay hex.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }

}
