/*
 * Suspending pointer-input block for the shell title that runs tap detection in the given
 * PointerInputScope while that input coroutine stays active.
 */
package com.selmerex.signal.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.navigation.NavHostController

internal class SignalShellTitleTaps(
    private val route: String,
    private val nav: NavHostController,
    private val vm: SignalViewModel,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Double-tapping the title opens the live screen and focuses its list.
        scope.detectTapGestures(onDoubleTap = {
            if (route != "live") {
                // launchSingleTop stops repeated double taps from stacking live entries; on live
                // itself only the list focus runs.
                nav.navigate("live") { launchSingleTop = true }
            }
            vm.focusLiveList()
        })
    }
}
