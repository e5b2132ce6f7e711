/*
 * Composable app-bar title that shows the brand line, with SIT and PAUSED markers taken from
 * SignalUi, above a row of Wi-Fi, BLE and signature counts and an optional throttle hint. Its
 * width is capped from the screen width, and double taps on it are handled by
 * SignalShellTitleTaps.
 */
package com.selmerex.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlin.ranges.coerceAtLeast

internal class SignalShellTitle(
    private val route: String,
    private val nav: NavHostController,
    private val vm: SignalViewModel,
    private val state: SignalUi,
) {
    @Composable
    operator fun invoke() {
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        // The title width is the screen width minus 20dp and a reserve that depends on the route,
        // and it never drops below 120dp: a 360dp screen on live gives 360-20-56=284dp, while a
        // 150dp screen elsewhere gives 114dp, which is raised to 120dp.
        val reserved = (if (route == "live") 56 else 16).dp
        val modifier = Modifier
            .widthIn(max = (screenWidth - 20.dp - reserved).coerceAtLeast(120.dp))
            .fillMaxWidth()
        // This is remembered on route, nav and vm because the handler is also a pointerInput key;
        // a fresh instance on each recomposition would compare unequal and restart the gesture
        // detector.
        val tapHandler = remember(route, nav, vm) { SignalShellTitleTaps(route, nav, vm) }
        Column(modifier = modifier.pointerInput(route, tapHandler)) {
            // Order matters: the combined SIT-and-paused case must be tested first, or the
            // SIT-only branch would match and drop the PAUSED marker.
            val title = when {
                state.sit.open != null && state.displayPaused -> "SELMEREX \u00b7 SIGNAL  \u00b7  SIT  \u00b7  PAUSED"
                state.sit.open != null -> "SELMEREX \u00b7 SIGNAL  \u00b7  SIT"
                state.displayPaused -> "SELMEREX \u00b7 SIGNAL  \u00b7  PAUSED"
                else -> "SELMEREX \u00b7 SIGNAL"
            }
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val muted = MaterialTheme.colorScheme.onSurfaceVariant
                HeaderCount(state.wifiNow, Icons.Outlined.Wifi, "Wi-Fi")
                HeaderCount(state.bleNow, Icons.Outlined.Bluetooth, "BLE")
                HeaderCount(state.namedNow, Icons.Outlined.Hub, "signatures")
                // A blank hint hides the whole segment, including its leading separator.
                if (state.throttleHint.isNotBlank()) {
                    // Weight without fill lets the hint use only the width left after the three
                    // counts are measured, so a long hint is ellipsized instead of pushing the
                    // counts off the row.
                    Text(
                        text = "\u00b7  " + state.throttleHint,
                        modifier = Modifier.weight(1f, fill = false),
                        color = muted,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
