/*
 * Shows a hint line and two chips that switch the signature list between name and class sorting,
 * sending taps to the view model's setSignatureListSort. The section keeps no state of its own:
 * the current sort is fixed at construction, so the chip highlight and hint change only when the
 * caller builds it again with a new value.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmerex.signal.domain.SignatureListSort
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalFilterChip

internal class SortChipsSection(private val sort: SignatureListSort, private val model: SignalViewModel) {
    // Hint text plus chips to switch the signature list between name and class sorting.
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // The hint depends on the sort: CLASS explains tapping a class, and any other value
        // explains tapping to edit a signature.
        Text(if (sort == SignatureListSort.CLASS) "Tap a class to open its signatures. Bookmark = beep. Hide a family on Filters, not here." else "Tap to edit. Bookmark = beep when that family appears. Hide a family on Filters, not here.", modifier = Modifier.padding(bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = compactLine(12.sp, 14.sp))
        Row(modifier = Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip compares sort against a different constant, so at most one appears
            // selected; tapping the selected chip still calls setSignatureListSort with the same
            // value.
            SignalFilterChip(selected = sort == SignatureListSort.NAME, onClick = { model.setSignatureListSort(SignatureListSort.NAME) }, label = { Text("Name") })
            SignalFilterChip(selected = sort == SignatureListSort.CLASS, onClick = { model.setSignatureListSort(SignatureListSort.CLASS) }, label = { Text("Class") })
        }
    }

}
