/*
 * Draws the live screen inside a box: the live pane first, then a full-size scrim and a
 * top-anchored view-settings panel drawn over it. The scrim and the panel both follow the same
 * scanControlsExpanded flag, so they appear and disappear together. Each setting is read from
 * state.settings, and each change goes back through vm.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.selmerex.signal.ui.screen.LivePane

/**
 * This class is the content of a BoxWithConstraints, so invoke receives the box scope as its
 * argument.
 */
internal class LiveScreenContent(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        // The tapped item is passed to vm.select before navigating to the "detail" route, so the
        // selection is already stored when that route opens.
        LivePane(
            ui = state,
            vm = vm,
            onOpen = { s ->
                vm.select(s)
                nav.navigate("detail")
            },
        )

        // This is emitted after LivePane in the same box, so when visible it fills the box and
        // sits over the pane.
        AnimatedVisibility(
            visible = state.settings.scanControlsExpanded,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Passes this block's receiver, the AnimatedVisibility scope, to the scrim.
            ScanControlsScrim(vm).invoke(this)
        }

        // Align is only available on a box scope, so with(box) supplies it. The heightIn cap keeps
        // the expanding panel no taller than the box.
        AnimatedVisibility(
            visible = state.settings.scanControlsExpanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
            modifier = with(box) { Modifier.align(Alignment.TopCenter) }
                .fillMaxWidth()
                .heightIn(max = box.maxHeight),
        ) {
            // pageHeight is the same box.maxHeight used for the cap above, so the picker is sized
            // to the available height.
            ViewPicker(
                pageHeight = box.maxHeight,
                viewMode = state.settings.viewMode,
                strengthSort = state.settings.strengthSort,
                listSort = state.settings.listSort,
                averageWindowSec = state.settings.averageWindowSec,
                decaySec = state.settings.decaySec,
                showRssiBar = state.settings.showRssiBar,
                showFleetName = state.settings.showFleetName,
                showFreq = state.settings.showFrequency,
                showSeen = state.settings.showSeenTimes,
                titleLine = state.settings.listTitleLine,
                subLine = state.settings.listSubtitleLine,
                onModeChange = SetViewModeAction(vm),
                onStrengthSort = vm::setStrengthSort,
                onListSort = vm::setListSort,
                onDecay = vm::setDecaySec,
                onRssiBar = vm::toggleRssiBar,
                onFleetName = vm::toggleFleetName,
                onFreq = vm::toggleFrequency,
                onSeen = vm::toggleSeenTimes,
                onTitleLine = vm::setListTitleLine,
                onSubLine = SetListSubtitleLineAction(vm),
            )
        }
    }

}
