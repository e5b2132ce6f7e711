/*
 * Renders one class as an outline group row, taking its title, count, meta text, accent and glyph
 * from the slice and the view model. A tap asks the view model to toggle the class id. Whether the
 * row is open is read from openClasses, so the row changes only after that state updates.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.selmerex.signal.domain.ClassSlice
import com.selmerex.signal.ui.ClassGlyphs
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.theme.LocalNightMode
import com.selmerex.signal.ui.theme.nightIf

// A class row is a group row carrying the class's glyph; its meta names the
// signature when there is exactly one.
internal class OutlineClassItem(
    private val slice: ClassSlice,
    private val vm: SignalViewModel,
    private val openClasses: State<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
                        OutlineGroupRow(
                            title = slice.label(),
                            count = slice.radios.size,
                            italicMeta = when {
                                // The checks run in order, so a class with no radios gets no meta
                                // even when it has a kind; for example, a non-null kind with 3
                                // signatures gives "3 signatures".
                                slice.radios.isEmpty() -> null
                                slice.kind == null -> "no signature"
                                slice.signatures.size == 1 ->
                                    vm.fleetName(slice.signatures.first().fleetId)
                                else -> "${slice.signatures.size} signatures"
                            },
                            accent = nightIf(slice.accent(vm), LocalNightMode.current),
                            open = slice.id in openClasses.value,
                            dim = slice.radios.isEmpty(),
                            glyph = ClassGlyphs.of(slice.kind),
                            onClick = { vm.toggleOutlineClass(slice.id) },
                        )
    }
}
