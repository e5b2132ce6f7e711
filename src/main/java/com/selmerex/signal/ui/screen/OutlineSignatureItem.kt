/*
 * Renders one signature as an outline group row named after its fleet, with the fleet colour,
 * radio count and decode status looked up through the view model.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.selmerex.signal.domain.Palette
import com.selmerex.signal.domain.SignatureSlice
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.theme.LocalNightMode
import com.selmerex.signal.ui.theme.nightIf

/**
 * sigKey identifies this row for open state and toggling, so it must match the keys stored in
 * openSigs.
 */
internal class OutlineSignatureItem(
    private val vm: SignalViewModel,
    private val sig: SignatureSlice,
    private val sigKey: String,
    private val openSigs: State<Set<String>>,
) {
    /**
     * Open state is read from openSigs on each recomposition, so the row flips once the toggle
     * updates that set.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The signature row carries its fleet's colour and whether the fleet has a decode.
        OutlineGroupRow(
            title = vm.fleetName(sig.fleetId),
            count = sig.radios.size,
            italicMeta = null,
            accent = nightIf(Color(Palette.color(vm.fleetColor(sig.fleetId))), LocalNightMode.current),
            open = sigKey in openSigs.value,
            signature = true,
            decoded = vm.fleetHasDecode(sig.fleetId),
            onClick = { vm.toggleOutlineSignature(sigKey) },
        )
    }
}
