/*
 * Maps each signature class, and the no-signature case, to an outlined Material icon, and draws
 * that icon as a small round badge. RadioClassBadge is the only caller shown: it takes its glyph
 * from ClassGlyphs.of and its spoken text from the class label. The glyph and the text share one
 * fallback, so a radio with no class shows the Sensors glyph and is read out as "Radio".
 */
package com.selmerex.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.LocalPolice
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.SignatureClass

/** The glyph of each signature class; null (no signature) is a plain radio. */
object ClassGlyphs {
    /**
     * The when has a branch for null and for each enum constant, so it needs no else; a new
     * SignatureClass constant will not compile until it gets a glyph here.
     */
    fun of(kind: SignatureClass?): ImageVector = when (kind) {
        // Null stands for a radio with no matched signature, which gets a generic sensors icon.
        null -> Icons.Outlined.Sensors
        SignatureClass.PHONE -> Icons.Outlined.PhoneAndroid
        SignatureClass.WEARABLE -> Icons.Outlined.Watch
        SignatureClass.AUDIO -> Icons.Outlined.Headphones
        SignatureClass.GLASSES -> Icons.Outlined.Visibility
        SignatureClass.HEALTH -> Icons.Outlined.FavoriteBorder
        SignatureClass.FINDER -> Icons.Outlined.LocationOn
        SignatureClass.CAMERA -> Icons.Outlined.PhotoCamera
        SignatureClass.SURVEILLANCE -> Icons.Outlined.Videocam
        SignatureClass.BODYWORN -> Icons.Outlined.Badge
        SignatureClass.LAW_ENFORCEMENT -> Icons.Outlined.LocalPolice
        SignatureClass.DRONE -> Icons.Outlined.Flight
        SignatureClass.VEHICLE -> Icons.Outlined.DirectionsCar
        SignatureClass.OTHER -> Icons.Outlined.Category
    }
}

/** A round badge with the class glyph of [kind] in [color], read out as the class name. */
@Composable
fun RadioClassBadge(kind: SignatureClass?, color: Color) {
    // The badge is a 26dp circle filled with the color at 18% alpha. Padding of 5dp on each side
    // leaves 16dp for the glyph (26 - 2 × 5).
    Box(
        Modifier.size(26.dp).background(color.copy(alpha = 0.18f), CircleShape).padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph uses the full color against the faint fill. The "Radio" fallback applies only
        // when kind is null, matching the Sensors glyph chosen above.
        Icon(ClassGlyphs.of(kind), contentDescription = kind?.label() ?: "Radio", tint = color)
    }
}
