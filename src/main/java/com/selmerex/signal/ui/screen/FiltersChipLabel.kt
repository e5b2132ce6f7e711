package com.selmerex.signal.ui.screen

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.ui.ClassGlyphs

/** A class chip's label: the class name on one line, cut with an ellipsis when the chip is narrow. */
@Composable
internal fun FiltersChipLabel(sc: SignatureClass) {
    Text(sc.label(), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A class chip's icon: the glyph the outline uses for the class. */
@Composable
internal fun FiltersChipIcon(sc: SignatureClass) {
    Icon(ClassGlyphs.of(sc), contentDescription = null, modifier = Modifier.size(16.dp))
}
