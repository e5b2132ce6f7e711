package com.selmerex.signal.data

import java.io.File

/** Orders files by name. */
internal class FileNameComparator : Comparator<File> {
    /**
     * Plain string order, so "part10" sorts before "part2".
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
