package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

/**
 * Ascending by ordinal, so the verdict enum's declaration order decides the sort.
 */
public class DebriefReportFollowAssessmentVerdictComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as DebriefReport.FollowHit).verdict.ordinal, (b as DebriefReport.FollowHit).verdict.ordinal)
}
