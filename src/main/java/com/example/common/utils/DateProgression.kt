package com.example.common.utils

import java.time.LocalDate

/** start..endInclusive, iterated day by day through DateIterator. */
class DateProgression(
    override val start: LocalDate,
    override val endInclusive: LocalDate
) : ClosedRange<LocalDate>, Iterable<LocalDate> {
    /**
     * Every call builds a new DateIterator, so the range can be walked more than once.
     */
    override fun iterator(): Iterator<LocalDate> = DateIterator(start, endInclusive)
}
