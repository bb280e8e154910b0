/*
 * Walks day by day from start through endInclusive, with both days included. When start falls
 * after the end, it yields nothing.
 */
package com.example.common.utils

import java.time.LocalDate

class DateIterator(start: LocalDate, private val endInclusive: LocalDate) : Iterator<LocalDate> {
    private var current: LocalDate = start

    override fun hasNext(): Boolean {
        return !current.isAfter(endInclusive)
    }

    override fun next(): LocalDate {
        val next = current
        current = current.plusDays(1)
        return next
    }
}
