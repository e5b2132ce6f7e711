package com.selmerex.signal.domain

/**
 * A report ready to print or to hand to an AI: numbered [sections], the operator [path] with the
 * radios' [dots], and the [places] where the operator stayed (each drawn as its own small map).
 */
data class DebriefDoc(
    val title: String,
    val subtitle: String,
    val sections: List<DebriefSection>,
    val path: List<GpsSample> = emptyList(),
    val dots: List<SitPathPlot.Dot> = emptyList(),
    val places: List<Place> = emptyList(),
) {
    /** A stay on the path: its [label] and the samples taken there. */
    data class Place(val label: String, val samples: List<GpsSample>)

    /** In [demo] (privacy) mode, every MAC of [macs] is masked in the text and the dot labels. */
    fun withDemoMacs(macs: List<String>, demo: Boolean): DebriefDoc = if (!demo) this else copy(
        subtitle = MacUtil.redactMacsIn(subtitle, macs, true),
        sections = sections.map { it.copy(body = MacUtil.redactMacsIn(it.body, macs, true)) },
        dots = dots.map { it.copy(label = MacUtil.redactMacsIn(it.label, macs, true)) },
    )

    /** The report as plain text: title, subtitle, then each section as "number. title" and its body. */
    fun text(): String = buildString {
        append(title).append('\n').append(subtitle).append("\n\n")
        sections.forEach { s ->
            append(s.number).append(". ").append(s.title)
            if (s.alert) append(" [attention]")
            append('\n').append(s.body).append("\n\n")
        }
    }.trimEnd() + "\n"
}
