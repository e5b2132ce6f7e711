/*
 * Renders the radar home screen from shared shell state, taking the place label from pro status
 * and opening the shared menu by setting menuOpen.
 */
package com.selmerex.signal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selmerex.signal.pro.RadarPresence
import com.selmerex.signal.ui.screen.RadarHomeScreen

@Composable
internal fun SignalRadarDestination(
    proVm: ProViewModel,
    ui: SignalUi,
    pro: State<ProUi>,
    presence: State<List<RadarPresence>>,
    menuOpen: MutableState<Boolean>,
) {
    // The Unit key runs this once each time the destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { proVm.onRadarOpened() }
    RadarHomeScreen(state = ui,
        pro = pro.value,
        presence = presence.value,
        placeLabel = pro.value.status.currentPlaceLabel,
        onOpenMenu = { menuOpen.value = true })
}
