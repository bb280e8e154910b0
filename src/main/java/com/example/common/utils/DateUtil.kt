/*
 * Extension functions convert between java.util.Date, the java.sql Date/Time/Timestamp types,
 * java.time local types and strings. Every conversion between an instant and a local value goes
 * through the JVM default time zone, so the same Date gives different local values on hosts in
 * different zones. String parsing and formatting default to the patterns yyyy-MM-dd, HH:mm and
 * yyyy-MM-dd HH:mm. Passing null for a pattern falls back to that same default.
 */
package com.example.common.utils

import java.sql.Time
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.sql.Date as SqlDate

fun Date.toLocalDate(): LocalDate {
    return LocalDateTime.ofInstant(this.toInstant(), ZoneId.systemDefault()).toLocalDate()
}

fun Date.toLocalDateTime(): LocalDateTime {
    return LocalDateTime.ofInstant(this.toInstant(), ZoneId.systemDefault())
}

fun Date.toLocalTime(): LocalTime {
    return LocalDateTime.ofInstant(this.toInstant(), ZoneId.systemDefault()).toLocalTime()
}

fun Date.toSQLTimestamp(): Timestamp {
    return Timestamp(this.time)
}

fun Date.toSQLDate(): SqlDate {
    return SqlDate(this.time)
}

fun Date.toSqlTime(): Time {
    return Time(this.time)
}

fun Date.format(pattern: String): String {
    return SimpleDateFormat(pattern).format(this)
}

fun Date.formatTime(pattern: String? = "HH:mm"): Time {
    // Parses the SQL Time text (HH:mm:ss) with the pattern, which may stop before the end: with
    // HH:mm, 17:16:45 becomes 17:16, its seconds dropped, on the epoch day in the default zone.
    val time = SimpleDateFormat(pattern ?: "HH:mm").parse(this.toSqlTime().toString())
    return time.toSqlTime()
}

fun LocalDate.toDate(): Date {
    return Date.from(this.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())
}

fun LocalDate.toSQLDate(): SqlDate {
    return SqlDate(Date.from(this.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()).time)
}


fun LocalDate.toSQLTimestamp(): Timestamp {
    val datetime = LocalDateTime.of(this, LocalTime.of(0, 0))
    return datetime.toSQLTimestamp()
}

/**
 * 格式化
 */
fun LocalDate.format2(format: String? = "yyyy-MM-dd"): String {
    return this.format(DateTimeFormatter.ofPattern(format ?: "yyyy-MM-dd"))
}

fun LocalDateTime.toDate(): Date {
    return Date.from(this.atZone(ZoneId.systemDefault()).toInstant())
}

fun LocalDateTime.toSQLTimestamp(): Timestamp {
    return Timestamp(Date.from(this.atZone(ZoneId.systemDefault()).toInstant()).time)
}

fun LocalDateTime.format2(format: String? = "yyyy-MM-dd HH:mm"): String {
    return this.format(DateTimeFormatter.ofPattern(format ?: "yyyy-MM-dd HH:mm"))
}

fun LocalTime.format2(format: String? = "HH:mm"): String {
    return this.format(DateTimeFormatter.ofPattern(format ?: "HH:mm"))
}

fun LocalTime.toSqlTime(): Time {
    // Attaches today's date, so the resulting Time's millisecond value changes from day to day
    // even for the same LocalTime.
    val dateTime = LocalDateTime.of(LocalDate.now(), this)
    return Time(dateTime.toDate().time)
}


fun String.toLocalDate(format: String? = "yyyy-MM-dd"): LocalDate {
    return LocalDate.parse(this, DateTimeFormatter.ofPattern(format ?: "yyyy-MM-dd"))
}

fun String.toLocalTime(format: String? = "HH:mm"): LocalTime {
    return LocalTime.parse(this, DateTimeFormatter.ofPattern(format ?: "HH:mm"))
}

fun String.toLocalDateTime(format: String? = "yyyy-MM-dd HH:mm"): LocalDateTime {
    return LocalDateTime.parse(this, DateTimeFormatter.ofPattern(format ?: "yyyy-MM-dd HH:mm"))
}

// 工具方法
fun String.toTimeInt(): Int {
    // Seconds are kept as digits (17:16:30 gives 171630), and any other non-digit character makes
    // toInt throw NumberFormatException.
    return this.replace(":", "").toInt() // "17:16" -> 1716
}

fun String.toSqlTimestamp(format: String? = "yyyy-MM-dd"): Timestamp {
    return this.toLocalDate(format ?: "yyyy-MM-dd").toSQLTimestamp()
}

fun Time.toLocalTime2(): LocalTime {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.time), ZoneId.systemDefault()).toLocalTime()
}


/**
 * Lets a..b on two LocalDates build a DateProgression, with this as the first argument and other
 * as the second.
 */
operator fun LocalDate.rangeTo(other: LocalDate): DateProgression {
    return DateProgression(this, other)
}
