/*
 * Orders follow hits by the declaration order of their verdict enum, earliest constant first.
 */
package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportFollowAssessmentVerdictComparator : Comparator<DebriefReport.FollowHit> {
    override fun compare(a: DebriefReport.FollowHit, b: DebriefReport.FollowHit): Int = compareValues(a.verdict.ordinal, b.verdict.ordinal)
}
