/*
 * Shows the Live tab's radios in one of five views, chosen by settings.viewMode: a ranked list, a
 * sectioned list with search and paging, a radar disc, a class outline and a timeline. A row of
 * arrival counts and actions sits above the chosen view. Every view gets the same SignalUi
 * snapshot and goes back to SignalViewModel for fleet names, colours, labels and notes. A tapped
 * radio reaches the caller through the onOpen callback. Most views share rememberNow, a clock that
 * ticks each second, so ages, the new mark and seen times advance even when no new data arrives.
 * The list, the outline and the timeline build their radio rows from the same helpers,
 * DeviceRowBody, listSubtitle, radioFactLine and seenTimesLabel.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import com.selmerex.signal.domain.ClassSlice
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.Palette
import com.selmerex.signal.domain.RadarPlot
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureSlice
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode
import com.selmerex.signal.ui.LiveScreenContent
import com.selmerex.signal.ui.MarkArrivalsSeenAction
import com.selmerex.signal.ui.RadioClassBadge
import com.selmerex.signal.ui.ResetArrivalsSeenAction
import com.selmerex.signal.ui.ResetFollowSessionAction
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.rssiColor

import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/** A radio first heard less than this long ago carries a "new" mark. */
private const val NEW_MS = 60_000L

/** The sectioned list shows this many other radios, and this many more per tap. */
private const val OTHER_PAGE = 50

/** The timeline's presence track spans five minutes. */
private const val TRACK_WINDOW_MS = 5 * 60_000L

/** The Live tab: the list, with the scan options over it while they are open. */
@Composable
fun BoxWithConstraintsScope.LiveScreen(state: SignalUi, vm: SignalViewModel, nav: NavHostController) {
    // Calls the lambda that LiveScreenContent returns and passes it this BoxWithConstraintsScope
    // as its receiver.
    LiveScreenContent(state, vm, nav).invoke(this)
}

/** The heard radios in the view the settings pick; tapping one calls [onOpen]. */
@Composable
fun LivePane(ui: SignalUi, vm: SignalViewModel, onOpen: (Sighting) -> Unit) {
    // The arrivals row takes its natural height, and weight(1f) gives all the remaining height to
    // the chosen view.
    Column(Modifier.fillMaxSize()) {
        ArrivalsRow(ui.arrivals.count, vm)
        Box(Modifier.weight(1f)) { LiveViews(ui, vm, onOpen) }
    }
}

/** New arrivals, with the buttons that mark them seen, bring them back, and restart following. */
@Composable
private fun ArrivalsRow(count: Int, vm: SignalViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the count fill the free width and pushes the three buttons to the end of
        // the row.
        Text("$count new", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
        TextButton(onClick = MarkArrivalsSeenAction(vm)) { Text("Mark seen") }
        TextButton(onClick = ResetArrivalsSeenAction(vm)) { Text("Reset") }
        TextButton(onClick = ResetFollowSessionAction(vm)) { Text("Reset follow session") }
    }
}

/** The list, radar, outline or timeline, as the settings pick. */
@Composable
private fun LiveViews(ui: SignalUi, vm: SignalViewModel, onOpen: (Sighting) -> Unit) {
    val s = ui.settings
    // Settings hold the averaging window in seconds and the rows expect milliseconds, so 10
    // becomes 10_000.
    val windowMs = s.averageWindowSec * 1000L
    when (s.viewMode) {
        // The arguments follow RankedList's parameter order: sparklines on, compact off, the new
        // mark on, an empty query and pinEnd off, so this list sticks to the top.
        ViewMode.RANKED -> RankedListContent(
            ui.devices, vm, onOpen, true, false, s.strengthSort, windowMs, s.showRssiBar, true, "",
            s.showFleetName, s.showFrequency, s.showSeenTimes, false, ui.flashKeys, ui.alertedKeys,
            s.demoMode, s.listTitleLine, s.listSubtitleLine, ui.displayPaused,
        ).invoke()
        // The arguments follow SectionedList's order: rows are not compact and the search starts
        // empty.
        ViewMode.SECTIONS -> SectionedListContent(
            ui.devices, vm, ui, onOpen, s.strengthSort, windowMs, false, "", s.showFleetName,
            s.showFrequency, s.showSeenTimes, s.showRssiBar, ui.flashKeys, ui.alertedKeys,
            s.listTitleLine, s.listSubtitleLine, s.demoMode,
        ).invoke()
        // The radar and the outline take the whole SignalUi and read their settings from it.
        ViewMode.RADAR -> LiveRadar(ui, vm, onOpen)
        ViewMode.OUTLINE -> LiveOutline(ui, vm, onOpen)
        // TimelineList takes the subtitle line before the title line, the reverse of the other
        // lists, so adding or reordering arguments here needs care.
        ViewMode.TIMELINE -> TimelineListContent(
            ui.devices, vm, onOpen, s.demoMode, s.showSeenTimes, s.showFleetName, ui.flashKeys,
            ui.alertedKeys, s.listSubtitleLine, s.listTitleLine, s.showFrequency,
        ).invoke()
    }
}

/** The wall clock, ticking once a second while the caller is shown. */
@Composable
private fun rememberNow(): MutableLongState {
    // The state object is remembered, so each recomposition reads the same object, and only
    // readers of longValue recompose on a tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The key is the remembered state, which stays the same object, so the loop starts once when
    // the caller enters composition and is cancelled when it leaves.
    LaunchedEffect(now) {
        while (true) {
            // The next update comes about a second after the previous one, so the value can trail
            // the wall clock by up to a second.
            delay(1000)
            now.longValue = System.currentTimeMillis()
        }
    }
    return now
}

// ── option tile ──

/**
 * A selectable option tile: icon, label, an optional subtitle, a count ([count] > 0) and a
 * scan interval ([intervalSec] > 0); a [locked] tile shows a lock mark and ignores taps.
 */
@Composable
internal fun OptionTile(
    label: String, count: Int, subtitle: String, intervalSec: Long, locked: Boolean,
    selected: Boolean, dense: Boolean, icon: ImageVector, expanded: Boolean, onClick: Function0<*>,
) {
    val colors = MaterialTheme.colorScheme
    // A locked tile turns the clickable off, so taps reach neither onClick nor the ripple. A
    // selected tile gets a primary tint and the others a faded surface variant.
    Surface(
        modifier = Modifier.clickable(enabled = !locked) { onClick() },
        shape = RoundedCornerShape(10.dp),
        color = if (selected) colors.primary.copy(alpha = 0.22f) else colors.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = if (dense) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Column {
                Text(
                    label + if (locked) " \uD83D\uDD12" else "",
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The subtitle shows only on an expanded tile and is never drawn as an empty line.
                if (expanded && subtitle.isNotEmpty()) Text(subtitle, style = MaterialTheme.typography.bodySmall)
                // Each fact is kept only when its number is positive. With count 3 and intervalSec
                // 30 the line reads "3 heard · every 30s". With count 0 only "every 30s" remains,
                // and with both at zero there is no line at all.
                val facts = listOfNotNull(
                    "$count heard".takeIf { count > 0 },
                    "every ${intervalSec}s".takeIf { intervalSec > 0 },
                )
                if (facts.isNotEmpty()) {
                    Text(facts.joinToString(" \u00b7 "), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
                }
            }
        }
    }
}

// ── ranked list ──

/**
 * The ranked list. It keeps to the top (or, with [pinEnd], the end) while the user has not
 * scrolled away, and jumps to the top when the shell asks ([SignalViewModel.focusLive]).
 */
@Composable
internal fun RankedList(
    filtered: List<*>, viewModel: SignalViewModel, onOpen: Function1<*, *>, sparklines: Boolean,
    compact: Boolean, sort: StrengthSort, windowMs: Long, showBar: Boolean, showNewAge: Boolean,
    query: String, showFleet: Boolean, showFrequency: Boolean, showSeenTimes: Boolean, pinEnd: Boolean,
    flashKeys: Set<*>, alertedKeys: Set<*>, demoMode: Boolean, titleLine: ListLine,
    subtitleLine: ListLine, paused: Boolean,
) {
    // The clock state goes down to the rows through the item builder, so seen times and the new
    // mark move on even while the list is unchanged.
    val nowState = rememberNow()
    val listState = rememberLazyListState()
    // These two flags record whether the user is still at the pinned edge. Only the flag that
    // matches pinEnd starts out true.
    val stickToEnd = remember { mutableStateOf(pinEnd) }
    val stickToTop = remember { mutableStateOf(!pinEnd) }
    // Each new positive focus value scrolls to the first row and turns sticking to the top back
    // on, even when pinEnd is set. A zero or negative value does nothing.
    val focus by viewModel.focusLive.collectAsStateWithLifecycle()
    LaunchedEffect(focus) {
        if (focus > 0) {
            listState.scrollToItem(0)
            stickToTop.value = true
        }
    }
    // Two collectors watch the same list state. This one sees every layout pass, while the one
    // below sees only changes in scrolling and in the top and end positions.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo }
            .collect(RankedScrollCollector(pinEnd, listState, stickToEnd, stickToTop))
    }
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the triple changes: scrolling starts or stops, or the first
        // or last row enters or leaves view. The end test compares the last visible index with
        // totalItemsCount - 1. With no visible rows the index counts as 0 and 0 >= -1 holds, so an
        // empty list counts as being at its end.
        snapshotFlow {
            val info = listState.layoutInfo
            Triple(
                listState.isScrollInProgress,
                listState.firstVisibleItemIndex == 0,
                (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1,
            )
        }.collect(RankedStickyCollector(pinEnd, stickToEnd, stickToTop))
    }
    // A new order keeps the pinned edge in view unless the display is paused.
    LaunchedEffect(filtered) {
        // A paused display leaves the scroll position where the user put it. An empty list has no
        // row to scroll to: for pinEnd, filtered.size - 1 would be -1.
        if (paused || filtered.isEmpty()) return@LaunchedEffect
        // Both checks run, but pinEnd lets only one of them fire. For example, 40 rows pinned to
        // the end scroll to index 39.
        if (pinEnd && stickToEnd.value) listState.scrollToItem(filtered.size - 1)
        if (!pinEnd && stickToTop.value) listState.scrollToItem(0)
    }
    // The clock goes down as a state object, not as its value, so RankedList itself never reads
    // the time and does not recompose each second.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = RankedListItems(
            filtered, query, viewModel, sparklines, compact, onOpen, sort, windowMs, showBar, showNewAge,
            showFleet, showFrequency, showSeenTimes, flashKeys, titleLine, subtitleLine, demoMode,
            alertedKeys, nowState,
        ),
    )
}

/** The ranked list's rows, or the empty hint. */
@Suppress("UNCHECKED_CAST")
internal fun rankedListItems(
    items: List<*>, query: String, viewModel: SignalViewModel, sparklines: Boolean, compact: Boolean,
    onOpen: Function1<*, *>, sort: StrengthSort, windowMs: Long, showBar: Boolean, showNewAge: Boolean,
    showFleet: Boolean, showFrequency: Boolean, showSeenTimes: Boolean, flashKeys: Set<*>,
    titleLine: ListLine, subtitleLine: ListLine, demoMode: Boolean, alertedKeys: Set<*>,
    nowState: MutableLongState, scope: LazyListScope,
) {
    // The caller passes untyped lists, so items must hold Sighting. This cast and the later casts
    // of onOpen and the key sets rely on it.
    val list = items as List<Sighting>
    if (list.isEmpty()) {
        // With a blank query the hint is null. With a query the hint quotes it back, for example
        // "Nothing heard matches “ab”."
        val hint = if (query.isBlank()) null else "Nothing heard matches \u201c$query\u201d."
        // The fixed key "empty" lets the placeholder keep its slot across refreshes for as long as
        // the list stays empty.
        scope.item(key = "empty") { RankedEmptyHint(hint)(this) }
        return
    }
    // One content lambda is built for the whole list and called with each row's index, rather than
    // one closure per row.
    val row = RankedItemContent(
        list, viewModel, sparklines, compact, onOpen as (Sighting) -> Unit, sort, windowMs, showBar,
        showNewAge, showFleet, showFrequency, showSeenTimes, flashKeys as Set<String>, titleLine,
        subtitleLine, demoMode, alertedKeys as Set<String>, nowState,
    )
    // Keys come from each Sighting's key, so a row keeps its state when the order changes. Content
    // types come from the kind's name, so rows are reused only for radios of the same kind.
    // LazyColumn requires unique keys, so two sightings with the same key in one list would fail.
    scope.items(
        list.size,
        key = RankedKeyLambda({ it.key }, list),
        contentType = RankedContentTypeLambda({ it.kind.name }, list),
    ) { i -> row(this, i) }
}

// ── device row ──

/** One radio of a live list; the body is [DeviceRowBody]. */
@Composable
internal fun DeviceRow(
    device: Sighting, vm: SignalViewModel, sparklines: Boolean, compact: Boolean,
    onOpen: (Sighting) -> Unit, sort: StrengthSort, windowMs: Long, showBar: Boolean,
    showNewAge: Boolean, showFleet: Boolean, showFrequency: Boolean, showSeenTimes: Boolean,
    now: Long, flash: Boolean, titleLine: ListLine, subtitleLine: ListLine, demoMode: Boolean,
    alerted: Boolean,
) {
    // The parameters pass through in the same order, so a new parameter must be added both to this
    // signature and to the DeviceRowContent call.
    DeviceRowContent(
        device, vm, sparklines, compact, onOpen, sort, windowMs, showBar, showNewAge, showFleet,
        showFrequency, showSeenTimes, now, flash, titleLine, subtitleLine, demoMode, alerted,
    ).invoke()
}

/**
 * A device row: class badge, title and subtitle lines, "new" mark, the sort RSSI, and as the
 * settings say the RSSI bar, a sparkline of the history, the frequency, seen times and chips.
 * A flashing row lights up for the flash (90 ms in, 280 ms out).
 */
@Composable
internal fun DeviceRowBody(
    item: Sighting, viewModel: SignalViewModel, sparklines: Boolean, compact: Boolean,
    onClick: Function1<*, *>, sort: StrengthSort, windowMs: Long, showBar: Boolean,
    showNewAge: Boolean, showFleet: Boolean, showFrequency: Boolean, showSeenTimes: Boolean,
    now: Long, flash: Boolean, titleLine: ListLine, subtitleLine: ListLine, demoMode: Boolean,
    alerted: Boolean,
) {
    // onClick arrives untyped and must be the Sighting callback this cast expects.
    @Suppress("UNCHECKED_CAST")
    val open = onClick as (Sighting) -> Unit
    // A radio in any signature takes its first fleet's palette colour. Any other radio is coloured
    // by its raw rssi, not by the averaged sort value.
    val color = item.fleetIds.firstOrNull()?.let { Color(Palette.color(viewModel.fleetColor(it))) }
        ?: rssiColor(item.rssi)
    // The animation target follows flash: fading into the highlight takes 90 ms and fading back to
    // the surface takes 280 ms.
    val bg by animateColorAsState(
        targetValue = if (flash) MaterialTheme.colorScheme.primary.copy(alpha = 0.38f)
                      else MaterialTheme.colorScheme.surface,
        animationSpec = tween(if (flash) 90 else 280),
        label = "alertFlash",
    )
    // Both the number and the bar use sortRssi for the chosen sort and window at the current tick,
    // while the colour above uses the raw rssi.
    val rssi = item.sortRssi(sort, windowMs, now)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { open(item) },
        shape = RoundedCornerShape(12.dp),
        color = bg,
    ) {
        Column(Modifier.padding(if (compact) 8.dp else 12.dp)) {
            // The fleet names and the watch label feed both the title and the subtitle text.
            val names = item.fleetIds.map { viewModel.fleetName(it) }
            val label = viewModel.watchLabelFor(item.key)
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioClassBadge(item.fleetIds.firstOrNull()?.let { viewModel.fleetKind(it) }, color)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    // In demo mode the MAC inside the line is masked. A line that ends up blank
                    // shows a dash instead, so the title is never empty.
                    Text(
                        MacUtil.redactMacIn(item.listLineText(titleLine, names, label), item.mac, demoMode)
                            .ifBlank { "\u2014" },
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // ListLine.NONE removes the whole subtitle row, icon included.
                    if (subtitleLine != ListLine.NONE) {
                        RadioKindSubtitle(item.kind, listSubtitle(item, subtitleLine, names, demoMode, label))
                    }
                }
                // The age is measured from firstSeen. A radio first heard 45 s ago gives 45_000,
                // which lies in 0 until 60_000, so the mark shows. A firstSeen later than now
                // gives a negative age and no mark.
                if (showNewAge && now - item.firstSeen in 0 until NEW_MS) {
                    Text("new", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(6.dp))
                }
                Text("$rssi dBm", color = color, fontFamily = FontFamily.Monospace)
            }
            if (showBar) RssiBar(rssi, color)
            // The history must hold at least two samples. Sparkline filters again by window and
            // may still draw nothing.
            if (sparklines && !compact && item.rssiHistory.size > 1) Sparkline(item, now, windowMs, color)
            // radioFactLine returns null when neither channel nor frequency is known, and then no
            // line is added.
            if (showFrequency) radioFactLine(item)?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            if (showSeenTimes) {
                Text(
                    seenTimesLabel(item, now = now),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // The spacer and the chip row appear only when at least one tag would be drawn. tagged
            // already takes showFleet into account.
            val starred = viewModel.hasAttention(item)
            val observed = viewModel.hasObserverNote(item)
            val tagged = showFleet && item.fleetIds.isNotEmpty()
            if (starred || observed || tagged || alerted || item.liveDecode.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                FleetNameChips(item, viewModel, starred, tagged, alerted, observed)
            }
        }
    }
}

/** A bar as long as [rssi] is strong: -100 dBm is empty, -30 full. */
@Composable
private fun RssiBar(rssi: Int, color: Color) {
    // For example, -65 dBm gives 35 / 70 = 0.5 of the width. Anything at or below -100 leaves the
    // bar empty, and anything at or above -30 fills it.
    val fraction = ((rssi + 100) / 70f).coerceIn(0f, 1f)
    // The faded track spans the full width behind the filled part.
    Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(color.copy(alpha = 0.15f))) {
        Box(Modifier.fillMaxWidth(fraction).height(3.dp).background(color))
    }
}

/** The RSSI samples of the last [windowMs] (at least a minute) as a line, stronger higher. */
@Composable
private fun Sparkline(device: Sighting, now: Long, windowMs: Long, color: Color) {
    // The span is at least one minute, so a 10 s window still draws the last 60 s.
    val span = maxOf(windowMs, 60_000L)
    // Samples older than the span are dropped, and so are samples whose rssi is exactly 0.
    val samples = device.rssiHistory.filter { it.at >= now - span && it.rssi != 0 }
    // A single sample makes no line, so nothing is drawn with fewer than two.
    if (samples.size < 2) return
    Canvas(Modifier.padding(top = 4.dp).fillMaxWidth().height(16.dp)) {
        // x is the sample's place within the span: with a 60_000 ms span, a sample 15 s old lands
        // at 45_000 / 60_000 = 0.75 of the width. y uses RssiBar's -100 to -30 scale, flipped
        // because canvas y grows downward, so -65 sits at half height.
        val points = samples.map {
            Offset(
                (it.at - (now - span)).toFloat() / span * size.width,
                (1f - ((it.rssi + 100) / 70f).coerceIn(0f, 1f)) * size.height,
            )
        }
        // Each segment joins a pair of neighbouring samples in the order rssiHistory holds them.
        points.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 1.5.dp.toPx()) }
    }
}

// ── row helpers (timeline, lists) ──

/** "ch 6 · 2437 MHz" for a radio with a known channel or frequency; null otherwise. */
internal fun radioFactLine(device: Sighting): String? = when {
    // Zero or negative values count as unknown. Channel 6 at 2437 MHz gives both parts, channel 0
    // at 2437 gives "2437 MHz", and both at zero give null.
    device.channel > 0 && device.frequencyMhz > 0 -> "ch ${device.channel} \u00b7 ${device.frequencyMhz} MHz"
    device.frequencyMhz > 0 -> "${device.frequencyMhz} MHz"
    device.channel > 0 -> "ch ${device.channel}"
    else -> null
}

/** A subtitle led by the radio's kind: Wi-Fi or Bluetooth. */
@Composable
internal fun RadioKindSubtitle(kind: RadioKind, text: String) {
    // Any kind other than WIFI gets the Bluetooth icon and the description "BLE".
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (kind == RadioKind.WIFI) Icons.Outlined.Wifi else Icons.Outlined.Bluetooth,
            contentDescription = if (kind == RadioKind.WIFI) "Wi-Fi" else "BLE",
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The subtitle text: [line] of the radio (MAC masked in demo mode), then its status crumbs two
 * spaces on; either part alone when the other is empty.
 */
internal fun listSubtitle(
    device: Sighting, line: ListLine, fleetNames: List<String>, demoMode: Boolean, watchLabel: String?,
): String {
    // Blank parts are dropped before the join. If the line is missing, only the crumbs remain,
    // with no leading spaces. If both parts are blank, the result is an empty string.
    val text = MacUtil.redactMacIn(device.listLineText(line, fleetNames, watchLabel), device.mac, demoMode)
    return listOf(text, device.statusCrumbs()).filter { it.isNotBlank() }.joinToString("  ")
}

/** "first 14:02:10 · last 3s ago"; the last part reads "now" within a second. */
internal fun seenTimesLabel(device: Sighting, now: Long): String {
    // A new formatter is made on each call. It uses the default time zone and Locale.ROOT.
    val first = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(device.firstSeen))
    // Seconds are truncated: 2_500 ms ago gives 2, and 800 ms gives 0, which reads "now". A
    // lastSeen later than now is clamped to 0 and also reads "now".
    val ago = ((now - device.lastSeen) / 1000).coerceAtLeast(0)
    return "first $first \u00b7 last " + if (ago == 0L) "now" else "${ago}s ago"
}

/** Small tags under a row: bookmark alert, alert hit, observer note, signatures and live decode. */
@Composable
internal fun FleetNameChips(
    device: Sighting, vm: SignalViewModel, starred: Boolean, tagged: Boolean, alerted: Boolean, observed: Boolean,
) {
    // Tags come in a fixed order: watched, alert, note, each fleet name in its own colour, then
    // one "key: value" tag for each live decode entry.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (starred) RowTag("\u2605 watched", MaterialTheme.colorScheme.tertiary)
        if (alerted) RowTag("alert", MaterialTheme.colorScheme.error)
        if (observed) RowTag("note", MaterialTheme.colorScheme.secondary)
        // tagged is false when showFleet is off, so the fleet names hide while the decode tags
        // still show.
        if (tagged) device.fleetIds.forEach { id ->
            RowTag(vm.fleetName(id), Color(Palette.color(vm.fleetColor(id))))
        }
        device.liveDecode.forEach { (k, v) -> RowTag("$k: $v", MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/**
 * A one-line tag: the text in its colour over a 15% tint of the same colour.
 */
@Composable
private fun RowTag(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.background(color.copy(alpha = 0.15f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

// ── sectioned list ──

/**
 * The sectioned list: a search field, the signatures of interest, then the other radios, a page
 * of [OTHER_PAGE] at a time. The search matches the title line and the MAC.
 */
@Composable
internal fun SectionedList(
    filtered: List<*>, viewModel: SignalViewModel, ui: SignalUi, onOpen: Function1<*, *>,
    sort: StrengthSort, windowMs: Long, compact: Boolean, query: String, showFleet: Boolean,
    showFrequency: Boolean, showSeenTimes: Boolean, showBar: Boolean, flashKeys: Set<*>,
    alertedKeys: Set<*>, titleLine: ListLine, subtitleLine: ListLine, demoMode: Boolean,
) {
    // As in the other lists, filtered must hold Sighting.
    @Suppress("UNCHECKED_CAST")
    val list = filtered as List<Sighting>
    // rememberSaveable keeps the search text across recreation. query only sets the starting text,
    // so a different query passed in later does not replace what the user typed.
    val queryState = rememberSaveable { mutableStateOf(query) }
    // The page limit uses plain remember. It returns to OTHER_PAGE when the screen is recreated,
    // while the search text is kept.
    val limit = remember { mutableStateOf(OTHER_PAGE) }
    val nowState = rememberNow()
    // The text is trimmed once, so surrounding spaces do not affect matching and spaces alone
    // count as no query.
    val q = queryState.value.trim()
    // An empty query matches every radio. Otherwise the MAC or the title-line text must contain
    // the query, ignoring case. The title text is built as the row builds it, but before demo
    // masking.
    val matches = { s: Sighting ->
        q.isEmpty() || s.mac.contains(q, ignoreCase = true) ||
            s.listLineText(titleLine, s.fleetIds.map { viewModel.fleetName(it) }, viewModel.watchLabelFor(s.key))
                .contains(q, ignoreCase = true)
    }
    // Any radio with a fleet id goes to the signatures section, and Others takes only radios with
    // none, so no radio can appear in both sections.
    val soiAll = list.filter { it.fleetIds.isNotEmpty() }
    val soiItems = soiAll.filter(matches)
    // Others are matched against the query before paging, so the page limit counts only matching
    // radios.
    val others = list.filter { it.fleetIds.isEmpty() && matches(it) }
    // soiAll.size - soiItems.size counts the signature radios the search hides: 7 signature radios
    // with 5 matching gives 2. ui.filter is compared with a default FilterState to tell whether
    // any filter is set.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = SectionedListItems(
            soiItems, others.take(limit.value), ui.fleets.isEmpty(), viewModel, q, soiAll, others.size,
            soiAll.size - soiItems.size, limit, onOpen, sort, windowMs, showFleet, showFrequency,
            showSeenTimes, showBar, ui.filter != FilterState(), flashKeys, titleLine, subtitleLine,
            demoMode, alertedKeys, nowState, queryState,
        ),
    )
}

/** The sectioned list's items; [searchState] holds the search text, [limit] the other page size. */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("UNCHECKED_CAST")
internal fun sectionedListItems(
    soiItems: List<*>, otherItems: List<*>, noDb: Boolean, viewModel: SignalViewModel, query: String,
    soiAll: List<*>, matchingOther: Int, soiHidden: Int, limit: State<*>, onOpen: Function1<*, *>,
    sort: StrengthSort, windowMs: Long, showFleet: Boolean, showFrequency: Boolean,
    showSeenTimes: Boolean, showBar: Boolean, filterOn: Boolean, flashKeys: Set<*>,
    titleLine: ListLine, subtitleLine: ListLine, demoMode: Boolean, alertedKeys: Set<*>,
    nowState: MutableLongState, searchState: State<*>, scope: LazyListScope,
) {
    // Rows here never draw sparklines, are never compact and always show the new mark. The row
    // lambda reads the clock, so each tick recomposes the rows.
    val row: @Composable (Sighting) -> Unit = { s ->
        DeviceRow(
            s, viewModel, false, false, onOpen as (Sighting) -> Unit, sort, windowMs, showBar, true,
            showFleet, showFrequency, showSeenTimes, nowState.longValue, s.key in flashKeys,
            titleLine, subtitleLine, demoMode, s.key in alertedKeys,
        )
    }
    // The search field is a list item with a fixed key, so it scrolls away with the list and keeps
    // its state.
    scope.item(key = "search") {
        // searchState must really be a MutableState<String>, because typing writes straight into
        // it through this cast.
        val text = searchState as MutableState<String>
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The header counts every signature radio heard, not only those that match the search.
    scope.stickyHeader(key = "soi") { SectionHeader("Signatures of interest", soiAll.size, null) }
    when {
        // At most one hint appears, and having no fleets takes precedence. "None heard now." needs
        // both no matching signature radios and none hidden, so when the search hides every one of
        // them, the hidden count shows instead.
        noDb -> scope.item { SectionHint("No signatures yet \u2014 add them on the Signatures tab.") }
        soiItems.isEmpty() && soiHidden == 0 -> scope.item { SectionHint("None heard now.") }
    }
    // The section prefix in each key keeps it apart from the fixed keys "search", "soi", "other"
    // and "more".
    scope.items(soiItems.size, key = { "soi/" + (soiItems[it] as Sighting).key }) { row(soiItems[it] as Sighting) }
    if (soiHidden > 0) scope.item { SectionHint("$soiHidden hidden by \u201c$query\u201d.") }
    // The count is the number of matching radios, not the page size. The note "filtered" appears
    // when any filter is set.
    scope.stickyHeader(key = "other") { SectionHeader("Others", matchingOther, "filtered".takeIf { filterOn }) }
    scope.items(otherItems.size, key = { "other/" + (otherItems[it] as Sighting).key }) { row(otherItems[it] as Sighting) }
    // With 130 matching and a limit of 50, 50 rows show with "Show more (80 left)". Two taps raise
    // the limit to 150, all 130 show, and the button is gone.
    if (matchingOther > otherItems.size) {
        scope.item(key = "more") {
            // limit must be a MutableState<Int>. A tap adds one page, and SectionedList recomposes
            // with a longer take.
            val pages = limit as MutableState<Int>
            TextButton(onClick = { pages.value += OTHER_PAGE }) {
                Text("Show more (${matchingOther - otherItems.size} left)")
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String, count: Int, note: String?) {
    // The header is filled with the background colour, so rows passing under a stuck header stay
    // hidden behind it.
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background) {
        // For example, "Others · 12 · filtered", or without a note "Signatures of interest · 3".
        Text(
            "$title \u00b7 $count" + (note?.let { " \u00b7 $it" } ?: ""),
            modifier = Modifier.padding(vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun SectionHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

// ── radar ──

/**
 * The radar: radios on a disc by strength (stronger nearer the centre), at an angle fixed by
 * their key. Pinch zooms; a tap opens the nearest radio within 24dp.
 */
@Composable
private fun LiveRadar(ui: SignalUi, vm: SignalViewModel, onOpen: (Sighting) -> Unit) {
    val s = ui.settings
    val windowMs = s.averageWindowSec * 1000L
    // Zoom starts at RadarPlot.MIN_ZOOM and is held only for as long as this composable stays in
    // composition.
    val zoom = remember { mutableFloatStateOf(RadarPlot.MIN_ZOOM) }
    val sweep = remember { mutableFloatStateOf(0f) }
    val now = rememberNow()
    val measurer = rememberTextMeasurer()
    // Labels are stored per key and rebuilt whenever the device list changes, so drawing reads
    // ready text instead of building it each frame.
    val labels = remember { mutableStateMapOf<String, String>() }
    LaunchedEffect(ui.devices) {
        ui.devices.forEach { d ->
            labels[d.key] = MacUtil.redactMacIn(d.listTitle(d.fleetIds.map { vm.fleetName(it) }), d.mac, s.demoMode)
        }
    }
    // 3° every 50 ms is 60° a second, one full turn every 6 s. The modulo keeps the angle below
    // 360.
    LaunchedEffect(sweep) {
        while (true) {
            delay(50)
            sweep.floatValue = (sweep.floatValue + 3f) % 360f
        }
    }
    // pointerInput(Unit) never restarts, so the tap handler reads devices through this updated
    // state to see the current list instead of the first one.
    val devices by rememberUpdatedState(ui.devices)
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurface)
    val ringStyle = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    Column(Modifier.fillMaxSize()) {
        Text(
            "${ui.devices.size} radios \u00b7 pinch to zoom",
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.labelMedium,
        )
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(zoom) { awaitEachGesture { radarZoomGesture(zoom) } }
                .pointerInput(Unit) {
                    detectTapGestures { tap ->
                        val maxR = size.width.coerceAtMost(size.height) / 2f * 0.92f
                        val center = Offset(size.width / 2f, size.height / 2f)
                        // The radio nearest the tap is picked, and it opens only if it lies within
                        // 24 dp. An empty list gives null, and nothing opens.
                        devices.minByOrNull { d ->
                            (radarPoint(d.key, d.sortRssi(s.strengthSort, windowMs, now.longValue), center, maxR, zoom.floatValue) - tap).getDistance()
                        }?.let { d ->
                            val p = radarPoint(d.key, d.sortRssi(s.strengthSort, windowMs, now.longValue), center, maxR, zoom.floatValue)
                            if ((p - tap).getDistance() <= 24.dp.toPx()) onOpen(d)
                        }
                    }
                },
            onDraw = RadarDrawing(
                s.decaySec * 1000L, sweep, true, ui.devices, 12L, measurer, ringStyle, zoom,
                now.longValue, ui.flashKeys, ui.alertedKeys, ui.devices.size > 60, vm, true, labelStyle,
                s.strengthSort, windowMs, labels,
            ),
        )
    }
}

/** Where a radio sits on the radar: its key's angle, its strength's radius. */
internal fun radarPoint(key: String, rssi: Int, center: Offset, maxR: Float, zoom: Float): Offset {
    // String.hashCode is fixed for a given text, so a radio keeps its angle from frame to frame.
    // floorMod maps negative hashes into 0 to 359, so -7 becomes 353. Angle 0 points right and
    // grows clockwise on screen, because canvas y points down.
    val angle = Math.toRadians(Math.floorMod(key.hashCode(), 360).toDouble())
    val r = RadarPlot.radius(rssi, maxR, zoom)
    return center + Offset((cos(angle) * r).toFloat(), (sin(angle) * r).toFloat())
}

/**
 * Draws the radar: rings every quarter, the sweep line, then each radio on the disc, faded by
 * its age over [decayMs]. Signature radios are larger; flashing ones get a pulse ring, alerted
 * ones a red ring. The strongest [labelLimit] signature radios are labelled unless [reduceDetail].
 */
@Suppress("UNCHECKED_CAST")
internal fun drawRadar(
    decayMs: Long, sweepState: MutableFloatState, animate: Boolean, items: List<*>, labelLimit: Long,
    textMeasurer: TextMeasurer, textStyle: TextStyle, zoomState: MutableFloatState, nowMs: Long,
    flashKeys: Set<*>, alertedKeys: Set<*>, reduceDetail: Boolean, viewModel: SignalViewModel,
    animatePulse: Boolean, markerTextStyle: TextStyle, sort: StrengthSort, windowMs: Long,
    labels: SnapshotStateMap<*, *>, drawScope: DrawScope,
) = with(drawScope) {
    val list = items as List<Sighting>
    val c = center
    // The disc uses 92% of half the shorter side, which leaves a margin at the rim for dots and
    // labels.
    val maxR = size.minDimension / 2f * 0.92f
    val zoom = zoomState.floatValue
    val ring = textStyle.color.copy(alpha = 0.35f)
    // Rings sit at each quarter of maxR: with maxR at 100 px, at 25, 50, 75 and 100.
    for (i in 1..4) drawCircle(ring, maxR * i / 4f, c, style = Stroke(1.dp.toPx()))
    // The text -30 sits just right of the centre, where the strongest radios plot.
    drawText(textMeasurer, "-30", c + Offset(4.dp.toPx(), 0f), textStyle)
    if (animate) {
        val a = Math.toRadians(sweepState.floatValue.toDouble())
        drawLine(markerTextStyle.color.copy(alpha = 0.5f), c, c + Offset((cos(a) * maxR).toFloat(), (sin(a) * maxR).toFloat()), 2.dp.toPx())
    }
    // This counts the labels drawn so far, so labelLimit caps them in strength order.
    var labelled = 0L
    // Radios are visited strongest first, so the label budget goes to the strongest signature
    // radios. Weaker dots are drawn later and cover stronger ones where they overlap.
    list.sortedByDescending { it.sortRssi(sort, windowMs, nowMs) }.forEach { s ->
        val rssi = s.sortRssi(sort, windowMs, nowMs)
        // A radio that RadarPlot places off the disc at this zoom is skipped and uses up no label.
        if (!RadarPlot.onDisc(rssi, maxR, zoom)) return@forEach
        val p = radarPoint(s.key, rssi, c, maxR, zoom)
        val age = (nowMs - s.lastSeen).coerceAtLeast(0)
        // The fade is linear with a floor: with a decay of 30 s, an age of 15 s gives 0.5, and
        // ages of 22.5 s or more stay at 0.25. A decay of 0 turns fading off.
        val alpha = if (decayMs > 0) (1f - age.toFloat() / decayMs).coerceIn(0.25f, 1f) else 1f
        // The colour is chosen as in DeviceRowBody: the first fleet's colour, or else by raw rssi.
        val col = s.fleetIds.firstOrNull()?.let { Color(Palette.color(viewModel.fleetColor(it))) } ?: rssiColor(s.rssi)
        val signature = s.fleetIds.isNotEmpty()
        drawCircle(col.copy(alpha = alpha), (if (signature) 6.dp else 4.dp).toPx(), p)
        if (animatePulse && s.key in flashKeys) drawCircle(col, 12.dp.toPx(), p, style = Stroke(2.dp.toPx()))
        if (s.key in alertedKeys) drawCircle(Color(0xFFFF6B5E), 9.dp.toPx(), p, style = Stroke(1.5.dp.toPx()))
        if (!reduceDetail && signature && labelled < labelLimit) {
            labelled++
            drawText(textMeasurer, labels[s.key] as? String ?: "", p + Offset(8.dp.toPx(), -6.dp.toPx()), markerTextStyle)
        }
    }
}

// ── class outline ──

/** A row of the class outline. */
sealed interface OutlineRow {
    /**
     * Keys must be unique across all rows. Classes use the slice id, signatures use class/fleet,
     * and radios use the parent key followed by the radio key.
     */
    val key: String

    data object Summary : OutlineRow { override val key = "summary" }
    data object Chips : OutlineRow { override val key = "chips" }
    data class Class(val slice: ClassSlice) : OutlineRow { override val key = slice.id }
    data class Signature(val sig: SignatureSlice, override val key: String) : OutlineRow

    /** [radios]`[index]`, nested under a signature or straight under its class. */
    data class Radio(val radios: List<Sighting>, val index: Int, val nested: Boolean, override val key: String) : OutlineRow
}

/** A class's colour: its first signature's, or grey when it has none. */
internal fun ClassSlice.accent(vm: SignalViewModel): Color =
    signatures.firstOrNull()?.let { Color(Palette.color(vm.fleetColor(it.fleetId))) } ?: Color(0xFF8A8F8C)

/**
 * The class outline: a tally, the All/Decoded chips, then each class; an open class lists its
 * signatures (or, unmatched, its radios) and an open signature its radios.
 */
@Composable
private fun LiveOutline(ui: SignalUi, vm: SignalViewModel, onOpen: (Sighting) -> Unit) {
    val s = ui.settings
    val nowState = rememberNow()
    val hide = s.outlineHideEmptyClasses
    // Slices are rebuilt only when the devices or fleets change, not on each clock tick.
    val slices = remember(ui.devices, ui.fleets) { ClassSlice.of(ui.devices, ui.fleets) }
    // Hiding empty classes changes only what is listed. The summary still receives every slice.
    val shown = if (hide) slices.filter { it.radios.isNotEmpty() } else slices
    // The open sets are passed on as State, so the class and signature rows read the current set
    // after a toggle.
    val openClasses = rememberUpdatedState(ui.openClasses)
    val openSigs = rememberUpdatedState(ui.openSignatures)
    // The outline is flattened into a single row list so LazyColumn can key and reuse every level.
    // A class's children are added only while its id is in openClasses.
    val rows = buildList {
        add(OutlineRow.Summary)
        add(OutlineRow.Chips)
        shown.forEach { slice ->
            add(OutlineRow.Class(slice))
            if (slice.id !in ui.openClasses) return@forEach
            // A slice without a kind lists its radios directly under it. The other slices list
            // their signatures, and a signature lists its radios only while its class/fleet key is
            // open.
            if (slice.kind == null) {
                slice.radios.forEachIndexed { i, r -> add(OutlineRow.Radio(slice.radios, i, false, "${slice.id}/${r.key}")) }
            } else slice.signatures.forEach { sig ->
                val key = "${slice.id}/${sig.fleetId}"
                add(OutlineRow.Signature(sig, key))
                if (key in ui.openSignatures) {
                    sig.radios.forEachIndexed { i, r -> add(OutlineRow.Radio(sig.radios, i, true, "$key/${r.key}")) }
                }
            }
        }
    }
    // The radio count of the last slice is passed to the summary as the unmatched tally.
    val unmatched = slices.last().radios.size
    // A radio counts when its fleets span more than one distinct kind. Fleets of kinds A and B
    // count, two fleets of one kind do not, and fleets with a null kind are ignored.
    val multi = ui.devices.count { d -> d.fleetIds.mapNotNull { vm.fleetKind(it) }.distinct().size > 1 }
    val onOpenRow = remember(onOpen) { onOpen }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keys are the OutlineRow keys. The content type is the row's class name, so composition
        // is reused only between rows of the same level.
        items(rows.size, key = ItemKeyAt({ it.key }, rows), contentType = ItemContentTypeAt({ it::class.simpleName }, rows)) { i ->
            when (val r = rows[i]) {
                OutlineRow.Summary -> with(OutlineSummaryText(slices, ui.devices, unmatched, multi, hide)) { Content() }
                OutlineRow.Chips -> with(OutlineFilterChips(hide, vm)) { Content() }
                is OutlineRow.Class -> with(OutlineClassItem(r.slice, vm, openClasses)) { Content() }
                is OutlineRow.Signature -> with(OutlineSignatureItem(vm, r.sig, r.key, openSigs)) { Content() }
                is OutlineRow.Radio -> {
                    // Nested rows come from classOutlineNestedItem and direct rows from
                    // classOutlineItem. Both get the row's whole radio list with the new mark on,
                    // and are then called with that row's index.
                    val item = if (r.nested) classOutlineNestedItem(
                        r.radios, vm, onOpenRow, s.strengthSort, s.averageWindowSec * 1000L, s.showRssiBar, true,
                        s.showFleetName, s.showFrequency, s.showSeenTimes, ui.flashKeys, s.listTitleLine,
                        s.listSubtitleLine, s.demoMode, ui.alertedKeys, nowState,
                    ) else classOutlineItem(
                        r.radios, vm, onOpenRow, s.strengthSort, s.averageWindowSec * 1000L, s.showRssiBar, true,
                        s.showFleetName, s.showFrequency, s.showSeenTimes, ui.flashKeys, s.listTitleLine,
                        s.listSubtitleLine, s.demoMode, ui.alertedKeys, nowState,
                    )
                    item(this, r.index)
                }
            }
        }
    }
}

/**
 * A class or signature row of the outline: open mark, glyph or colour dot, title, meta in
 * italics, a decode mark and the radio count. An empty ([dim]) row is faded.
 */
@Composable
internal fun OutlineGroupRow(
    title: String,
    count: Int,
    italicMeta: String?,
    accent: Color,
    open: Boolean,
    dim: Boolean = false,
    glyph: ImageVector? = null,
    signature: Boolean = false,
    decoded: Boolean = false,
    onClick: () -> Unit,
) {
    // An empty row fades both the dot and the text to 55%.
    val alpha = if (dim) 0.55f else 1f
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (signature) 0.25f else 0.45f),
    ) {
        // Signature rows indent 24 dp instead of 8 and use a lighter background, which sets them
        // under their class.
        Row(
            Modifier.padding(start = if (signature) 24.dp else 8.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (open) Icons.Outlined.ExpandMore else Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = if (open) "Close" else "Open",
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            // A glyph takes the place of the colour dot. Without a glyph, a 10 dp dot in the
            // accent colour is drawn.
            if (glyph != null) outlineGroupRowContent(glyph, title, accent, dim)()
            else Box(Modifier.size(10.dp).background(accent.copy(alpha = alpha), CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            italicMeta?.let {
                Text(it, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                Spacer(Modifier.width(6.dp))
            }
            // The decode mark uses the row's accent colour.
            if (decoded) {
                Text("decode", color = accent, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(6.dp))
            }
            Text("$count", fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
        }
    }
}

/** A radio row inside the outline; the body is [OutlineRadioRowBody]. */
@Composable
internal fun outlineRadioRow(
    s: Sighting, vm: SignalViewModel, onOpen: (Sighting) -> Unit, sort: StrengthSort,
    strengthWindowMs: Long, classOutlineShowRssiBar: Boolean, classOutlineShowNewAge: Boolean,
    showFleetGroup: Boolean, showFrequency: Boolean, showSeenTimes: Boolean, nowMs: Long,
    flashKeys: Set<String>, titleLine: ListLine, subtitleLine: ListLine, demoMode: Boolean,
    alertedKeys: Set<String>,
) {
    // The parameters pass through in the same order to OutlineRadioRowContent.
    OutlineRadioRowContent(
        s, vm, onOpen, sort, strengthWindowMs, classOutlineShowRssiBar, classOutlineShowNewAge,
        showFleetGroup, showFrequency, showSeenTimes, nowMs, flashKeys, titleLine, subtitleLine,
        demoMode, alertedKeys,
    ).invoke()
}

/** An outline radio: a compact device row without the sparkline. */
@Composable
internal fun OutlineRadioRowBody(
    item: Sighting, viewModel: SignalViewModel, onClick: Function1<*, *>, sort: StrengthSort,
    windowMs: Long, showBar: Boolean, showNewAge: Boolean, showFleet: Boolean, showFrequency: Boolean,
    showSeenTimes: Boolean, nowMs: Long, flashKeys: Set<*>, titleLine: ListLine, subtitleLine: ListLine,
    demoMode: Boolean, alertedKeys: Set<*>,
) {
    // This is the device row with sparklines off and compact on. Sparkline needs sparklines on and
    // compact off, so no sparkline can show, and the padding shrinks to 8 dp. Flash and alert are
    // looked up in the key sets.
    DeviceRowBody(
        item, viewModel, false, true, onClick, sort, windowMs, showBar, showNewAge, showFleet,
        showFrequency, showSeenTimes, nowMs, item.key in flashKeys, titleLine, subtitleLine, demoMode,
        item.key in alertedKeys,
    )
}

// ── timeline ──

/** The timeline: every radio of the session, last heard first, gone ones included. */
@Composable
internal fun TimelineList(
    items: List<*>, viewModel: SignalViewModel, onOpen: Function1<*, *>, demoMode: Boolean,
    showSeenTimes: Boolean, showFleet: Boolean, flashKeys: Set<*>, alertedKeys: Set<*>,
    subtitleLine: ListLine, titleLine: ListLine, showFrequency: Boolean,
) {
    // The timeline rows share one ticking clock, which is read inside the rows.
    val nowState = rememberNow()
    // The presence track uses the fixed five-minute window, not the averaging window from
    // settings.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = TimelineListItems(
            items, flashKeys, onOpen, viewModel, subtitleLine, demoMode, showSeenTimes, showFleet,
            alertedKeys, TRACK_WINDOW_MS, titleLine, showFrequency, nowState,
        ),
    )
}

/** The timeline's rows, keyed by radio. */
@Suppress("UNCHECKED_CAST")
internal fun timelineListItems(
    items: List<*>, flashKeys: Set<*>, onOpen: Function1<*, *>, viewModel: SignalViewModel,
    subtitleLine: ListLine, demoMode: Boolean, showSeenTimes: Boolean, showFleet: Boolean,
    alertedKeys: Set<*>, window: Long, titleLine: ListLine, showFrequency: Boolean,
    nowState: MutableLongState, scope: LazyListScope,
) {
    // items must hold Sighting, and the key sets and onOpen must match the casts below.
    val list = items as List<Sighting>
    val row = TimelineItemContent(
        list, flashKeys as Set<String>, onOpen as (Sighting) -> Unit, viewModel, subtitleLine, demoMode,
        showSeenTimes, showFleet, alertedKeys as Set<String>, window, titleLine, showFrequency, nowState,
    )
    // Keys are each radio's key, so a row keeps its identity when its radio moves in the order.
    // The key lambda is cast to the (Int) -> Any type that items expects.
    scope.items(
        list.size,
        key = TimelineItemKey({ (it as Sighting).key }, list) as (Int) -> Any,
        contentType = TimelineItemContentType(TimelineItemsNoContentType, list),
    ) { i -> row(this, i) }
}
