/*
 * Shows the radar home screen: a canvas of signal-strength rings with a rotating sweep and nearby
 * contacts, overlaid by a place chip, a menu button, a guard alarm banner, a status line and a
 * color legend. A model built from presence and placeLabel supplies the dots, and the status,
 * nearest-hit hash and accessibility text are derived from it. Each dot's angle comes from its
 * hash and its distance from its RSSI, so a contact keeps its bearing while it moves in and out.
 * The sweep angle is read only inside the draw lambda. The banner and the details dialog share the
 * alarmOpen flag: tapping the banner sets it, and dismissing the dialog clears it.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selmerex.signal.alert.GuardAlertCopy
import com.selmerex.signal.domain.RadarPlot
import com.selmerex.signal.pro.RadarPresence
import com.selmerex.signal.ui.ProUi
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.theme.LocalNightMode
import com.selmerex.signal.ui.theme.nightIf
import com.selmerex.signal.ui.theme.phosphorActive

import kotlin.math.cos
import kotlin.math.sin

/**
 * Radar home — everything nearby, near to far, in one glance.
 *
 * A sweeping radar whose rings are host-relative α-RSSI (−40 close .. −100 far),
 * place chip top-left, the status line at the foot, and a legend. The canvas is
 * drawn from [RadarHomeState].
 */
@Composable
fun RadarHomeScreen(
    state: SignalUi,
    pro: ProUi,
    presence: List<RadarPresence>,
    placeLabel: String?,
    onOpenMenu: () -> Unit,
) {
    // The model is keyed on presence and placeLabel only. Sweep-driven redraws and other
    // recompositions reuse it instead of rebuilding it.
    val model = remember(presence, placeLabel) { RadarHomeState.from(presence, placeLabel) }
    // The float state is read only inside the Canvas lambda, at the sweep rotation and the per-dot
    // brightness. Compose therefore invalidates only the draw phase as it changes, not this whole
    // function.
    val sweepDeg = rememberRadarSweepDegrees()

    // Colors are resolved here in composition because the Canvas DrawScope cannot read
    // MaterialTheme or CompositionLocals. Amber is a fixed color that ignores the theme.
    val night = LocalNightMode.current
    val accent = MaterialTheme.colorScheme.primary
    val faint = MaterialTheme.colorScheme.outline
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    val green = nightIf(phosphorActive, night)
    val red = MaterialTheme.colorScheme.error
    val amber = Color(0xFFFF9F0A)
    val youDot = MaterialTheme.colorScheme.primary

    // A single remembered measurer serves every text draw in the canvas: ring labels, contact
    // names, the hit label and YOU.
    val measurer = rememberTextMeasurer()
    val ringStyle = TextStyle(color = label, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    val contactStyle = TextStyle(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
    )

    // These three derivations run on every recomposition and are not remembered. They also react
    // to pro.enabled and displayPaused, which the remembered model does not depend on.
    val status = radarStatus(model, pro.enabled, state.displayPaused)
    val hitHash = nearestHitHash(model)
    val a11y = radarA11yDescription(model, pro.enabled, state.displayPaused, model.placeLabel)

    // The guard alarm banner shows regardless of Pro state.
    val alert = state.latestAlert
    // alertCopy is null whenever there is no latest alert. Both the banner and the dialog test it
    // before showing.
    val alertCopy = alert?.let { GuardAlertCopy.of(it.level) }
    // Set by tapping the banner and cleared by either the dialog's dismiss or its Got it button.
    var alarmOpen by remember { mutableStateOf(false) }

    // Children stack in declaration order. The canvas is at the bottom, then the chip, the menu,
    // the banner, the dim strip, the status text and the legend, with the dialog on top.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ── the radar canvas ──
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(8.dp)
                .semantics { contentDescription = a11y },
        ) {
            // size is the canvas after its 8.dp padding, so the center is the middle of the padded
            // area.
            val center = Offset(size.width / 2f, size.height / 2f)
            // The radius is half the smaller side less 18 px. For example, a 1000×1800 px canvas
            // gives 500 − 18 = 482 px, leaving room for ring labels and contacts near the edge.
            val planarRadiusPx = size.minDimension / 2f - 18f // rings breathe inside the edge

            // backdrop disc
            drawCircle(Color.Black.copy(alpha = 0.18f), planarRadiusPx, center)

            // host-relative rings at −40/−60/−80/−100 dBm
            val levels = listOf(-40, -60, -80, -100)
            // Each level becomes a stroked ring labelled with its dBm value. The radius in pixels
            // comes from radarRadius, the same mapping used for contacts.
            for (rssi in levels) {
                // The disc check below allows half a pixel of slack, so a ring that lands on the
                // edge within float rounding is still drawn.
                val rr = radarRadius(rssi, planarRadiusPx)
                if (rr > planarRadiusPx + 0.5f) continue // outside range is not drawn
                drawCircle(faint.copy(alpha = 0.55f), rr, center, style = Stroke(width = 2.2f))
                val txt = measurer.measure("$rssi", ringStyle)
                // The label's bottom sits on the ring's top point, 6 px right of the vertical
                // crosshair, so labels stack up the axis without crossing the rings.
                drawText(txt, topLeft = Offset(center.x + 6f, center.y - rr - txt.size.height))
            }

            // crosshair
            drawLine(faint.copy(alpha = 0.4f), Offset(center.x - planarRadiusPx, center.y), Offset(center.x + planarRadiusPx, center.y), strokeWidth = 2f)
            // Together with the horizontal line, this spans the full disc diameter through the
            // center.
            drawLine(faint.copy(alpha = 0.4f), Offset(center.x, center.y - planarRadiusPx), Offset(center.x, center.y + planarRadiusPx), strokeWidth = 2f)

            // sweep wedge (rotating) in the accent color
            val sweep = sweepDeg.floatValue
            // drawRadarSweep draws in an unrotated frame. The transform rotates everything it
            // paints by sweep degrees about the center.
            withTransform({ rotate(sweep, center) }) {
                drawRadarSweep(center, planarRadiusPx, accent, night)
            }

            // contacts: angle = stable pseudo-bearing, radius = live α-RSSI.
            // A dot beyond the radar's range simply isn't drawn.
            for (dot in model.dots) {
                // Dots that fail the disc test are skipped before any angle, position or text is
                // computed.
                if (!RadarPlot.onDisc(dot.rssi, planarRadiusPx, 1f)) continue
                // kotlin.math cos and sin take radians. With screen y growing downward, angle 0
                // points right and increasing angles turn clockwise on screen.
                val angle = radarAngle(dot.hash)
                val rPx = radarRadius(dot.rssi, planarRadiusPx)
                val pos = Offset(
                    center.x + (cos(angle) * rPx).toFloat(),
                    center.y + (sin(angle) * rPx).toFloat(),
                )
                // The when covers each RadarDotColor. Only UNKNOWN dots vary with signal strength,
                // using the same radarUnknownArgb shades that the legend ramp samples.
                val baseColor = when (dot.color) {
                    RadarDotColor.KNOWN -> green
                    RadarDotColor.HIT -> red
                    RadarDotColor.HERE -> amber
                    RadarDotColor.UNKNOWN -> Color(radarUnknownArgb(dot.rssi))
                }
                // nightIf is applied after the kind is chosen, so every kind follows night mode.
                // In the fade below, a sweep paint of 0 still leaves alpha 0.35 and a paint of 1
                // gives 1.0.
                val color = nightIf(baseColor, night)
                // Contacts fade with angular distance behind the sweep.
                val brightness = sweepPaint(sweepBehindDegrees(sweepDeg.floatValue, dot.hash)) * 0.65f + 0.35f
                // A dot counts as known when it carries a person name, independent of its color
                // kind.
                val isKnown = dot.personName != null
                // Red is passed as the extra color only for HIT dots; every other kind passes
                // null.
                drawRadarContact(pos, color.copy(alpha = brightness), isKnown, false, null, if (dot.color == RadarDotColor.HIT) red else null)
                if (isKnown) {
                    // isKnown has already checked personName, so orEmpty only satisfies the
                    // nullable type.
                    val name = dot.personName.orEmpty()
                    val t = measurer.measure(name, contactStyle)
                    // The name is centered under the dot and clamped horizontally to the canvas.
                    // It sits 15 px below the dot, but is raised when that would push its bottom
                    // past the canvas edge.
                    drawText(
                        t,
                        topLeft = Offset(
                            (pos.x - t.size.width / 2f).coerceIn(0f, size.width - t.size.width),
                            (pos.y + 15f).coerceAtMost(size.height - t.size.height),
                        ),
                    )
                }
                // Label the nearest hit as a possible follower.
                if (dot.hash == hitHash) {
                    // Only the dot whose hash equals nearestHitHash is labelled, so at most one
                    // follower label appears per frame. Its placement mirrors the name label.
                    val hit = measurer.measure("possible follower", contactStyle.copy(color = red))
                    drawText(
                        hit,
                        topLeft = Offset(
                            (pos.x - hit.size.width / 2f).coerceIn(0f, size.width - hit.size.width),
                            (pos.y + 15f).coerceAtMost(size.height - hit.size.height),
                        ),
                    )
                }
            }

            // YOU — always center
            drawCircle(youDot, 7f, center)
            // A faint 16 px halo surrounds the solid 7 px center dot.
            drawCircle(youDot.copy(alpha = 0.2f), 16f, center)
            val you = measurer.measure("YOU", ringStyle.copy(color = youDot, fontWeight = FontWeight.Bold))
            // YOU is centered horizontally and placed 12 px below center, just clear of the 7 px
            // dot.
            drawText(you, topLeft = Offset(center.x - you.size.width / 2f, center.y + 12f))
        }

        // ── place chip top-left ──
        Row(
            Modifier.align(Alignment.TopStart).windowInsetsPadding(WindowInsets.safeDrawing).padding(start = 12.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip floats over the canvas at 92% opacity and stays inside the safe-drawing
            // insets.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                tonalElevation = 3.dp,
                shadowElevation = 4.dp,
            ) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The status dot is green while Pro is enabled and takes the label color
                    // otherwise.
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(if (pro.enabled) green else label, RoundedCornerShape(4.dp)),
                    )
                    Spacer(Modifier.width(8.dp))
                    // A single line keeps the chip a fixed height however long the place label is.
                    Text(placeChipLabel(model), maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        // ── hamburger top-right ──
        IconButton(
            onClick = onOpenMenu,
            modifier = Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.safeDrawing).padding(top = 2.dp, end = 4.dp),
        ) {
            // The icon carries its own content description, so screen readers announce the button
            // as Menu.
            Icon(Icons.Filled.Menu, contentDescription = "Menu", tint = MaterialTheme.colorScheme.onSurface)
        }

        // ── guard alarm banner; tapping it opens the details dialog ──
        if (alert != null && alertCopy != null) {
            // This accent shadows the canvas accent only inside the banner block. The level is
            // matched case-insensitively, and any unrecognized level falls back to the label
            // color.
            val accent = when (alert.level.lowercase()) {
                "danger" -> red
                "caution" -> amber
                "clear" -> green
                else -> label
            }
            // White text is used only on the red danger pill; caution, clear and fallback pills
            // get black text.
            val onAccent = if (alert.level.lowercase() == "danger") Color.White else Color.Black
            Surface(
                onClick = { alarmOpen = true },
                modifier = Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.safeDrawing).padding(top = 8.dp),
                shape = RoundedCornerShape(50),
                color = accent,
                contentColor = onAccent,
                tonalElevation = 4.dp,
                shadowElevation = 4.dp,
            ) {
                // The pill shows only the short label; the full message appears in the dialog
                // opened by the tap.
                Text(
                    alertCopy.label,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }

        // ── dim strip under the status line so it stays legible over dots ──
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(78.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            MaterialTheme.colorScheme.background.copy(alpha = 0.92f),
                        ),
                    ),
                ),
        )

        // ── status line ──
        Text(
            status.text,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 16.dp, end = 16.dp, bottom = 34.dp)
                .semantics {
                    // A hit must be heard; every other status is courtesy polite.
                    liveRegion =
                        if (status.kind == RadarStatusKind.HIT) LiveRegionMode.Assertive else LiveRegionMode.Polite
                },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
            color = if (status.kind == RadarStatusKind.HIT) red else label,
            fontWeight = if (status.kind == RadarStatusKind.HIT) FontWeight.Bold else FontWeight.Normal,
        )

        // ── legend (bottom): Known/Expected/Hit, then the Unknown α
        //    intensity scale, dim → bright ──
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each entry uses the same color value as the matching dot kind in the canvas, so
            // legend and plot agree.
            LegendItem(green, "Known", label)
            LegendItem(amber, "Expected", label)
            LegendItem(red, "Hit", label)
            // The four RSSI samples go through radarUnknownArgb, the same function used for
            // UNKNOWN dots, and form a horizontal gradient.
            LegendItem(
                listOf(-50, -65, -80, -95).map { Color(radarUnknownArgb(it)) },
                "Unknown",
                label,
            )
        }

        // The dialog needs both the open flag and copy for the current alert. If the alert
        // disappears, the dialog hides even while the flag is still set.
        if (alarmOpen && alertCopy != null) {
            AlertDialog(
                onDismissRequest = { alarmOpen = false },
                confirmButton = { TextButton(onClick = { alarmOpen = false }) { Text("Got it") } },
                title = { Text(alertCopy.label) },
                text = { Text(alertCopy.message) },
            )
        }
    }
}

/**
 * A solid 7 dp swatch. The second overload takes a list of colors and draws a gradient instead,
 * chosen by the type of the first argument.
 */
@Composable
private fun LegendItem(color: Color, text: String, textColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 4 dp corner radius on a 7 dp box rounds the swatch into a near-circle, matching the
        // dots.
        Box(Modifier.size(7.dp).background(color, RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.labelSmall, color = textColor, maxLines = 1)
    }
}

/** Legend entry drawn as a horizontal color ramp, used for the Unknown
 *  α intensity scale (dim → bright). */
@Composable
private fun LegendItem(shades: List<Color>, text: String, textColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 14×7 dp bar is twice as wide as a solid swatch, giving the gradient room to show
        // each shade.
        Box(
            Modifier
                .size(14.dp, 7.dp)
                .background(Brush.horizontalGradient(shades), RoundedCornerShape(4.dp)),
        )
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.labelSmall, color = textColor, maxLines = 1)
    }
}
