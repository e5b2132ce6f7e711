package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** The user's settings, saved in [PersistedConfig]. Every field has a default. */
@Serializable
data class AppSettings(
    /** Privacy mode: MACs and coordinates are masked on screen and in everything shared. */
    val demoMode: Boolean = false,
    val viewMode: ViewMode = ViewMode.RANKED,
    val strengthSort: StrengthSort = StrengthSort.LATEST,
    val listSort: ListSort = ListSort.STRENGTH,
    /** Window of [StrengthSort.AVERAGE] and [StrengthSort.PEAK], seconds. */
    val averageWindowSec: Int = 10,
    /** A radio unheard this long leaves the live list, seconds. */
    val decaySec: Int = 30,
    val showRssiBar: Boolean = true,
    val showFleetName: Boolean = true,
    val showFrequency: Boolean = false,
    val showSeenTimes: Boolean = false,
    val listTitleLine: ListLine = ListLine.NAME,
    val listSubtitleLine: ListLine = ListLine.MAC,
    val scanControlsExpanded: Boolean = false,
    /** Beep when a signature radio first shows up. */
    val snapToBeep: Boolean = false,
    val huntBeep: Boolean = true,
    val huntVibrate: Boolean = true,
    /** Tag sightings and the log with the phone's location; on by default, as Settings says. */
    val tagLocation: Boolean = true,
    /** Allow network lookups (map tiles, the signature catalog); on by default, as Settings says. */
    val onlineLookup: Boolean = true,
    val takEnabled: Boolean = false,
    /** Where the TAK feed sends; [takHost] and [takPort] are read for [TakTarget.CUSTOM] only. */
    val takTarget: TakTarget = TakTarget.PHONE,
    val takHost: String = "",
    val takPort: Int = 10011,
    /** Write detections to the log on disk. */
    val loggingEnabled: Boolean = true,
    /** Size at which a log part is rotated, KiB (128..4096). */
    val logRotateKb: Int = 512,
    /** A radio unheard this long counts as stale, seconds (15..180). */
    val staleSec: Int = 60,
    val purchasePaywallPending: Boolean = false,
    val outlineHideEmptyClasses: Boolean = false,
)

/** How the Live tab shows the radios. */
@Serializable
enum class ViewMode { RANKED, SECTIONS, RADAR, OUTLINE, TIMELINE }

/** Which RSSI the strength order uses: the newest, or the average or peak over the window. */
@Serializable
enum class StrengthSort { LATEST, AVERAGE, PEAK }

/** Order of the live lists: strength, signatures first, newest or oldest arrival, title, latest alert. */
@Serializable
enum class ListSort { STRENGTH, SIGNATURES_FIRST, NEWEST, OLDEST, NAME, ALERTS }

/** What a list row's title or subtitle line shows. */
@Serializable
enum class ListLine { NONE, NAME, MAC, VENDOR, SIGNATURE }

/** Receiver of the TAK / CoT feed: ATAK on this phone, the LAN multicast group, or a host the user names. */
@Serializable
enum class TakTarget { PHONE, MULTICAST, CUSTOM }

/** Order of the Signatures tab. */
@Serializable
enum class SignatureListSort { NAME, CLASS }
