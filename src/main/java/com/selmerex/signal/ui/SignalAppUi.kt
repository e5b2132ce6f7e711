/*
 * Gates the app behind a disclaimer, radio permissions, Protection loading and activation, then
 * hosts the main shell: a top bar, an optional nav bar and a NavHost of routes, with an export
 * notice, a radar menu and a guided live tour layered above. SignalRoot reads state from
 * SignalViewModel and ProViewModel and lets RadarRoot.decide choose the screen. SignalShell owns
 * two pieces of shared state. tourTargets is filled by the nav tabs and the top bar through their
 * onMeasured callbacks and read by LiveTour. menuOpen is toggled from the radar destination and
 * read by RadarMenu. The view picker renders its options from enum entries and label maps, and
 * sends every choice back through callbacks without changing any state itself.
 */
package com.selmerex.signal.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.radio.ScanService
import com.selmerex.signal.ui.component.SignalFilterChip
import com.selmerex.signal.ui.screen.OptionTileContent
import com.selmerex.signal.ui.screen.pro.ProDevicesScreen
import com.selmerex.signal.ui.screen.pro.ProSettingsScreen
import kotlin.math.roundToInt

/**
 * Shown as the body of the disclaimer gate, the first screen RadarRoot.decide can pick.
 */
private const val DISCLAIMER_TEXT =
    "SELMEREX Signal listens to the Wi-Fi and Bluetooth radios around you and keeps a log of what it " +
        "hears on this phone. It cannot see inside devices and it can be wrong: treat every match and " +
        "alert as a hint, not proof. Use it only where listening to radios is lawful."

/** The app's root: shows the first gate that [RadarRoot.decide] finds unmet, then the shell. */
@Composable
fun SignalRoot(vm: SignalViewModel) {
    val context = LocalContext.current
    val accepted by vm.acceptedDisclaimer.collectAsStateWithLifecycle()
    // remember computes this once, so permissions granted elsewhere are only re-read when the
    // launcher result arrives below.
    var missing by remember { mutableStateOf(RadioPermissions.missing(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { missing = RadioPermissions.missing(context) }

    // Protection and Apex: loading and activation come from the Pro view model.
    val proVm: ProViewModel = viewModel()
    val pro by proVm.ui.collectAsStateWithLifecycle()
    // The device and radio inputs are always true here, so only the disclaimer, permission, load
    // and activation inputs can change the result.
    val screen = RadarRoot.decide(
        acceptedDisclaimer = accepted,
        hasPermissions = missing.isEmpty(),
        isLoaded = pro.activationLoaded,
        hasActivation = pro.activatedClientId != null,
        hasDeviceReady = true,
        hasRadioReady = true,
    )
    // Scanning: once past the permissions gate, the scan service runs.
    val scanAllowed = screen.ordinal > RadarRootScreen.PERMISSIONS.ordinal
    // Keyed on scanAllowed, so the service is started each time the value turns true; turning
    // false again does not stop it here.
    LaunchedEffect(scanAllowed) { if (scanAllowed) ScanService.start(context) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (screen) {
            RadarRootScreen.DISCLAIMER ->
                GateScreen("Before you start", DISCLAIMER_TEXT, "I understand") { AcceptDisclaimerAction(vm).invoke() }
            RadarRootScreen.PERMISSIONS ->
                GateScreen(
                    "Permissions",
                    RadarChrome.permissionsMessage(missing),
                    "Grant permissions",
                ) { permissionLauncher.launch(RadioPermissions.required()) }
            RadarRootScreen.LOADING ->
                if (pro.startupFailed) {
                    // On failure the gate gets a Retry button built from proVm. Otherwise the
                    // loading gate has empty text and a null action, so it shows only its title.
                    GateScreen("Protection", "Protection could not load its data.", "Retry") { SignalAppUiKtSignalRoot121(proVm).invoke() }
                } else {
                    GateScreen("Loading", "", null) {}
                }
            RadarRootScreen.ACTIVATION -> ProtectionActivationGate(proVm)
            RadarRootScreen.RADAR -> SignalShell(vm, proVm)
        }
    }
}

/** A full-screen gate: a title, a text and one action. */
@Composable
private fun GateScreen(title: String, text: String, action: String?, onAction: () -> Unit) {
    // Empty text and a null action are each left out, so a gate can show just a title.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        if (text.isNotEmpty()) Text(text, style = MaterialTheme.typography.bodyMedium)
        if (action != null) Button(onClick = onAction) { Text(action) }
    }
}

/** Where the live tour points: the bounds of the nav tabs and the scan-options button, in root coordinates. */
data class LiveTourTargets(
    val live: Rect? = null,
    val filters: Rect? = null,
    val signatures: Rect? = null,
    val reports: Rect? = null,
    val settings: Rect? = null,
    val scanOptions: Rect? = null,
)

/**
 * The app after the gates: the top bar and nav bar of the field tool around a NavHost that
 * starts on the radar.
 */
@Composable
fun SignalShell(vm: SignalViewModel, proVm: ProViewModel) {
    /**
     * liveUi supplies most fields, and sit comes from a separate flow merged in by copy, so every
     * route receives one combined SignalUi.
     */
    val live by vm.liveUi.collectAsStateWithLifecycle()
    // Reports and exports: the sits join the shell's state; the save dialogs hand their document to the exports.
    val state = live.copy(sit = vm.sit.collectAsStateWithLifecycle().value)
    /**
     * Kept as a State rather than unwrapped, so ReportsRoute and the notice below each read its
     * latest value.
     */
    val export = vm.export.collectAsStateWithLifecycle()
    /**
     * CreateDocument hands back the chosen Uri, or null if the user cancels, and it goes straight
     * to the view model either way.
     */
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { vm.saveExportTo(it) }
    val sitSaveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { vm.saveSitExportTo(it) }
    val pro = proVm.ui.collectAsStateWithLifecycle()
    val presence = proVm.presence.collectAsStateWithLifecycle()
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    /**
     * Before the back stack has an entry, this falls back to "radar", the same route as the
     * NavHost start destination.
     */
    val route = entry?.destination?.route ?: "radar"
    /**
     * Each nav tab and the scan-options button writes its bounds here. LiveTour reads them, and a
     * tab that was never measured leaves its field null.
     */
    val tourTargets = remember { mutableStateOf(LiveTourTargets()) }
    /**
     * Shared by the radar destination, which opens the menu, and RadarMenu, which closes it on
     * dismiss or selection.
     */
    val menuOpen = remember { mutableStateOf(false) }
    val tour by vm.liveTour.collectAsStateWithLifecycle()
    /**
     * Called at shell level, so beeps play whatever route is showing.
     */
    BeepEffect(vm)
    /**
     * Decides whether the nav bar is shown and is also passed to the top bar.
     */
    val fieldTool = RadarChrome.usesFieldToolChrome(route)
    /**
     * The Box stacks the notice, the menu and the tour over the Scaffold in that order, so the
     * tour, placed last, is drawn above the rest.
     */
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = { SignalShellTopBar(fieldTool, route, nav, vm, state, tourTargets) },
            bottomBar = {
                if (fieldTool) {
                    Box(Modifier.safeDrawingPadding()) { SignalShellNavBar(route, state, vm, nav, tourTargets) }
                }
            },
        ) { padding ->
            NavHost(nav, startDestination = "radar", modifier = Modifier.padding(padding)) {
                composable("radar") { SignalRadarDestination(proVm, state, pro, presence, menuOpen) }
                // Each route object is built on every recomposition and then invoked with the
                // destination's scope and back stack entry.
                composable("live") { LiveRoute(state, vm, nav)(this, it) }
                composable("filters") { FiltersRoute(state, vm)(this, it) }
                composable("fleets") { FleetsRoute(state, vm, nav)(this, it) }
                composable("reports") { ReportsRoute(state, vm, saveLauncher, sitSaveLauncher, nav, export)(this, it) }
                composable("candidates") { CandidatesRoute(vm, state, nav)(this, it) }
                composable("settings") { SettingsRoute(state, vm, nav)(this, it) }
                composable("radio-bookmarks") { RadioBookmarksRoute(state, vm, nav)(this, it) }
                composable("pro-settings") {
                    // Back pops this screen, while intro and devices are pushed on top of it.
                    ProSettingsScreen(
                        proVm = proVm,
                        tagLocation = state.settings.tagLocation,
                        onBack = { nav.popBackStack() },
                        onIntro = { nav.navigate(PRO_INTRO_ROUTE) },
                        onDevices = { nav.navigate(PRO_DEVICES_ROUTE) },
                    )
                }
                composable(PRO_INTRO_ROUTE) { ProIntroRoute(proVm, state, nav, vm)(this, it) }
                composable(PRO_DEVICES_ROUTE) { ProDevicesScreen(proVm = proVm, onBack = { nav.popBackStack() }) }
                composable("detail") { DeviceDetailRoute(state, nav, vm)(this, it) }
                composable("hunt") { HuntRoute(state, vm, nav)(this, it) }
            }
        }
        // A non-null notice keeps the dialog shown until one of its actions clears it in the view
        // model.
        export.value.notice?.let { ExportNotice(it, vm) }
        RadarMenu(menuOpen, nav)
        if (tour) LiveTour(tourTargets.value, onDone = vm::dismissLiveTour)
    }
}

/** How the last export ended; OK, a tap on the message or a tap outside dismisses it. */
@Composable
private fun ExportNotice(notice: String, vm: SignalViewModel) {
    // Each of the three dismissal paths goes through its own action class, so the view model can
    // tell OK, a tap on the text and an outside tap apart.
    AlertDialog(
        onDismissRequest = { ExportNoticeDismissAction(vm).invoke() },
        confirmButton = { TextButton(onClick = { ExportNoticeOkAction(vm).invoke() }) { Text("OK") } },
        text = { Text(notice, Modifier.clickable { ExportNoticeTapAction(vm).invoke() }) },
    )
}

/** The radar's menu: the field tool's tabs and Protection. */
@Composable
private fun RadarMenu(menuOpen: MutableState<Boolean>, nav: NavHostController) {
    // The 48dp top padding below the safe drawing area anchors the dropdown under the top bar
    // rather than over it.
    Box(Modifier.safeDrawingPadding().padding(top = 48.dp)) {
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Each entry pairs a label with a route. launchSingleTop stops a second copy of a
            // route that is already on top of the stack.
            listOf(
                "Live" to "live", "Filters" to "filters", "Signatures" to "fleets",
                "Reports" to "reports", "Settings" to "settings", "Protection" to "pro-settings",
            ).forEach { (label, target) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        menuOpen.value = false
                        nav.navigate(target) { launchSingleTop = true }
                    },
                )
            }
        }
    }
}

/** Plays a short beep for each new [BeepSnap] the view model publishes. */
@Composable
private fun BeepEffect(vm: SignalViewModel) {
    val snap by vm.beepSnap.collectAsStateWithLifecycle()
    // Keyed on seq, so each new snap restarts the effect. The initial seq of 0 is skipped, so
    // nothing plays on first composition.
    LaunchedEffect(snap.seq) {
        if (snap.seq > 0) {
            // runCatching keeps a failure to create or play the tone from reaching the
            // composition.
            runCatching {
                // Volume 80 on ToneGenerator's 0 to 100 scale. The 150 ms tone is given 200 ms to
                // finish before the generator is released.
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                kotlinx.coroutines.delay(200)
                tone.release()
            }
        }
    }
}

/** One count in the shell's header: an icon and the number, read out with [label]. */
@Composable
internal fun HeaderCount(count: Int, icon: ImageVector, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is the icon's content description, so screen readers announce what the number
        // counts.
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp))
        Text(
            " $count",
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** One tab of the shell's nav bar; reports its bounds for the live tour through [onMeasured]. */
@Composable
internal fun RowScope.SignalNavTab(
    weight: Float,
    active: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    label: String,
    onMeasured: (Rect) -> Unit,
) {
    val tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // onGloballyPositioned runs again whenever the tab's placement changes, so the recorded bounds
    // follow layout changes in root coordinates.
    Column(
        modifier = Modifier
            .weight(weight)
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .onGloballyPositioned { onMeasured(it.boundsInRoot()) },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Providing the content color gives the icon slot the same tint as the label without the
        // caller setting it.
        androidx.compose.runtime.CompositionLocalProvider(androidx.compose.material3.LocalContentColor provides tint) {
            icon()
            Text(label, style = MaterialTheme.typography.labelSmall, color = tint, maxLines = 1)
        }
    }
}

/** A step of the live tour: what it points at and what it says. */
private val TOUR_STEPS: List<Triple<(LiveTourTargets) -> Rect?, String, String>> = listOf(
    Triple({ t -> t.live }, "Live",
        "Opens the list of radios heard now. On Live, the same tab pauses and resumes the display."),
    Triple({ t -> t.scanOptions }, "Scan options",
        "Pick the view — ranked, sections, radar, outline or timeline — the order and what each row shows."),
    Triple({ t -> t.filters }, "Filters", "Show only some classes or signatures, or hide them."),
    Triple({ t -> t.signatures }, "Signatures", "The device families the app names, and your own."),
    Triple({ t -> t.reports }, "Reports", "Exports of the log, sits and field debriefs."),
    Triple({ t -> t.settings }, "Settings", "Logging, location, privacy mode and Protection."),
)

/**
 * The live tour: dims the shell, rings each recorded target in turn and explains it in a box
 * beside it. Steps whose target was never measured are skipped.
 */
@Composable
private fun LiveTour(targets: LiveTourTargets, onDone: () -> Unit) {
    // step indexes spots, not TOUR_STEPS, so a skipped target shifts every later step down by one.
    var step by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // mapNotNull drops steps whose target is still null. At density 2, w = 520px, h = 280px and
    // gap = 24px.
    val spots = TOUR_STEPS.mapNotNull { (pick, title, body) ->
        pick(targets)?.let { target ->
            // The box sits under a target in the top half and above one in the bottom half;
            // 260dp wide, 140dp tall, its near edge 12dp from the target.
            val w = with(density) { 260.dp.toPx() }
            val h = with(density) { 140.dp.toPx() }
            val gap = with(density) { 12.dp.toPx() }
            // Example at density 2: a target with center y 1550px is at least 720px, so the box
            // goes above it. If its top is 1500px, the box top is 1500 - 24 - 280 = 1196px.
            val below = target.center.y < with(density) { 360.dp.toPx() }
            // Only the left edge is clamped. A target centered at x = 100px gives 100 - 260 =
            // -160, raised to 24px.
            val left = (target.center.x - w / 2).coerceAtLeast(gap)
            val top = if (below) target.bottom + gap else target.top - gap - h
            val box = Rect(left, top, left + w, top + h)
            // The line starts at the middle of the box edge that faces the target: the top edge
            // when below, the bottom edge when above.
            Spot(target, title, body, box, Offset(box.center.x, if (below) box.top else box.bottom))
        }
    }
    // Next or a tap past the last spot makes step equal spots.size. onDone then runs once through
    // LaunchedEffect(Unit), and nothing is drawn.
    if (spots.isEmpty() || step >= spots.size) {
        LaunchedEffect(Unit) { onDone() }
        return
    }
    val spot = spots[step]
    val accent = MaterialTheme.colorScheme.primary
    // A tap anywhere on the dimmed layer advances one step, just like Next.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable { step++ }) {
        Canvas(Modifier.fillMaxSize()) {
            // The ring follows the target's own bounds, and the line joins the box edge to the
            // target center.
            drawRect(accent, topLeft = spot.target.topLeft, size = spot.target.size, style = Stroke(width = 3.dp.toPx()))
            drawLine(accent, spot.from, spot.target.center, strokeWidth = 2.dp.toPx())
        }
        // The offset is in pixels from the Rect, while the width is converted back to dp because
        // width takes Dp.
        Surface(
            modifier = Modifier
                .offset { IntOffset(spot.box.left.roundToInt(), spot.box.top.roundToInt()) }
                .width(with(density) { spot.box.width.toDp() }),
            shape = MaterialTheme.shapes.medium,
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(spot.title, style = MaterialTheme.typography.titleSmall)
                Text(spot.body, style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = onDone) { Text("Skip") }
                    // Next and Done both increment step; on the last spot this reaches the empty
                    // branch above, which calls onDone.
                    TextButton(onClick = { step++ }) { Text(if (step == spots.size - 1) "Done" else "Next") }
                }
            }
        }
    }
}

/** The scan-options picker over the Live tab; its body is [ViewPickerBody]. */
@Composable
internal fun ViewPicker(
    pageHeight: Dp,
    viewMode: ViewMode,
    strengthSort: StrengthSort,
    listSort: ListSort,
    averageWindowSec: Int,
    decaySec: Int,
    showRssiBar: Boolean,
    showFleetName: Boolean,
    showFreq: Boolean,
    showSeen: Boolean,
    titleLine: ListLine,
    subLine: ListLine,
    onModeChange: (ViewMode) -> Unit,
    onStrengthSort: (StrengthSort, Int) -> Unit,
    onListSort: (ListSort) -> Unit,
    onDecay: (Int) -> Unit,
    onRssiBar: () -> Unit,
    onFleetName: () -> Unit,
    onFreq: () -> Unit,
    onSeen: () -> Unit,
    onTitleLine: (ListLine) -> Unit,
    onSubLine: (ListLine) -> Unit,
) {
    // Converts the page height from Dp to a plain float of dp. Every argument is passed by
    // position, so the order must match ViewPickerContent's parameters.
    ViewPickerContent(
        pageHeight.value, viewMode, strengthSort, listSort, averageWindowSec, decaySec, showRssiBar,
        showFleetName, showFreq, showSeen, titleLine, subLine, onModeChange, onStrengthSort, onListSort,
        onDecay, onRssiBar, onFleetName, onFreq, onSeen, onTitleLine, onSubLine,
    ).invoke()
}

/**
 * getValue throws for an entry without a label, so any new ViewMode, ListSort or ListLine entry
 * needs a label in its map below.
 */
private val VIEW_LABELS = mapOf(
    ViewMode.RANKED to "Ranked", ViewMode.SECTIONS to "Sections", ViewMode.RADAR to "Radar",
    ViewMode.OUTLINE to "Outline", ViewMode.TIMELINE to "Timeline",
)
private val SORT_LABELS = mapOf(
    ListSort.STRENGTH to "Strength", ListSort.SIGNATURES_FIRST to "Signatures first",
    ListSort.NEWEST to "Newest", ListSort.OLDEST to "Oldest", ListSort.NAME to "Title", ListSort.ALERTS to "Alerts",
)
private val LINE_LABELS = mapOf(
    ListLine.NONE to "None", ListLine.NAME to "Name", ListLine.MAC to "MAC",
    ListLine.VENDOR to "Vendor", ListLine.SIGNATURE to "Signature",
)

/**
 * The view picker's body: view mode, strength order with its window, list order, decay, the
 * row toggles and the title and subtitle lines. [pageHeightDp] is the page height in dp; the picker
 * takes at most 80% of it and scrolls.
 */
@Composable
internal fun ViewPickerBody(
    pageHeightDp: Float, viewMode: ViewMode, strengthSort: StrengthSort, listSort: ListSort,
    averageWindowSec: Int, decaySec: Int, showRssiBar: Boolean, showFleetName: Boolean,
    showFreq: Boolean, showSeen: Boolean, titleLine: ListLine, subLine: ListLine,
    onModeChange: (ViewMode) -> Unit, onStrengthSort: (StrengthSort, Int) -> Unit,
    onListSort: (ListSort) -> Unit, onDecay: (Int) -> Unit, onRssiBar: () -> Unit,
    onFleetName: () -> Unit, onFreq: () -> Unit, onSeen: () -> Unit,
    onTitleLine: (ListLine) -> Unit, onSubLine: (ListLine) -> Unit,
) {
    // The picker is capped at 80% of the page height and scrolls beyond it. A 700dp page gives at
    // most 560dp.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(max = (pageHeightDp * 0.8f).dp),
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PickerLabel("View")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One tile per mode in declaration order. The tile that matches viewMode is marked
                // selected, and a tap reports its own mode.
                ViewMode.entries.forEach { mode ->
                    OptionTileContent(
                        VIEW_LABELS.getValue(mode), 0, "", 0L, false, mode == viewMode, true,
                        viewGlyph(mode), false, { onModeChange(mode) },
                    ).invoke()
                }
            }
            PickerLabel("Strength")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Labels come from the enum name with only the first letter capitalized, so LATEST
                // shows as "Latest". Choosing a sort keeps the current window.
                StrengthSort.entries.forEach { sort ->
                    SignalFilterChip(sort == strengthSort, { onStrengthSort(sort, averageWindowSec) },
                        { Text(sort.name.lowercase().replaceFirstChar { it.uppercase() }) })
                }
                // The window only matters to the average and the peak.
                if (strengthSort != StrengthSort.LATEST) listOf(5, 10, 30, 60).forEach { sec ->
                    SignalFilterChip(sec == averageWindowSec, { onStrengthSort(strengthSort, sec) }, { Text("${sec}s") })
                }
            }
            PickerLabel("Order")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ListSort.entries.forEach { sort ->
                    SignalFilterChip(sort == listSort, { onListSort(sort) }, { Text(SORT_LABELS.getValue(sort)) })
                }
            }
            PickerLabel("Drop after")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // As with the window, a decaySec outside this list leaves every chip unselected,
                // and a tap reports the chosen seconds.
                listOf(15, 30, 60, 120, 300).forEach { sec ->
                    SignalFilterChip(sec == decaySec, { onDecay(sec) }, { Text("${sec}s") })
                }
            }
            PickerLabel("Row shows")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These callbacks take no value, so flipping each toggle is left to the caller.
                SignalFilterChip(showRssiBar, onRssiBar, { Text("RSSI bar") })
                SignalFilterChip(showFleetName, onFleetName, { Text("Signature name") })
                SignalFilterChip(showFreq, onFreq, { Text("Frequency") })
                SignalFilterChip(showSeen, onSeen, { Text("Seen times") })
            }
            PickerLabel("Title line")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The title line cannot be NONE, but the subtitle list below keeps it, so a row
                // can drop its subtitle.
                ListLine.entries.filter { it != ListLine.NONE }.forEach { line ->
                    SignalFilterChip(line == titleLine, { onTitleLine(line) }, { Text(LINE_LABELS.getValue(line)) })
                }
            }
            PickerLabel("Subtitle line")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ListLine.entries.forEach { line ->
                    SignalFilterChip(line == subLine, { onSubLine(line) }, { Text("Sub: " + LINE_LABELS.getValue(line)) })
                }
            }
        }
    }
}

@Composable
private fun PickerLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The when has to cover every ViewMode, so a new mode will not compile until it has a glyph here.
 */
private fun viewGlyph(mode: ViewMode): ImageVector = when (mode) {
    ViewMode.RANKED -> Icons.Filled.Menu
    ViewMode.SECTIONS -> Icons.Outlined.ViewAgenda
    ViewMode.RADAR -> Icons.Outlined.Radar
    ViewMode.OUTLINE -> Icons.Outlined.AccountTree
    ViewMode.TIMELINE -> Icons.Outlined.Timeline
}
