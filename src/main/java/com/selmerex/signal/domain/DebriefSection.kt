package com.selmerex.signal.domain

/**
 * A single section of the debrief, identified by [number] and [title]; [alert] marks a section
 * that should be set apart from plain paragraphs.
 */
public data class DebriefSection(val number: String, val title: String, val body: String, val alert: Boolean = false)
