package com.selmerex.signal.domain

/** The signature colours, ARGB; a signature keeps its colour by its place in the list. */
object Palette {
    private val colors = longArrayOf(
        0xFF4FC3F7, 0xFFFFB74D, 0xFFBA68C8, 0xFF81C784, 0xFFE57373,
        0xFFFFF176, 0xFF4DB6AC, 0xFFF06292, 0xFF9575CD, 0xFFA1887F,
    )

    /** The colour for [index]; indexes past the end wrap round, so 12 gives the third colour. */
    fun color(index: Int): Long = colors[Math.floorMod(index, colors.size)]
}
