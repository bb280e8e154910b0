/*
 * Rounding and formatting helpers for BigDecimal. The setScale helpers round half up to a fixed
 * number of places, so 2.345 to two places becomes 2.35. The format helpers build a DecimalFormat
 * from a pattern, which uses the default locale's symbols.
 */
package com.example.common.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 *设置0位小数点
 */
fun BigDecimal.setScaleZero(): BigDecimal{
    return this.setScale(0,RoundingMode.HALF_UP)
}

/**
 *设置2位小数点
 */
fun BigDecimal.setScaleTwo(): BigDecimal{
    // Ties round away from zero, so -2.345 becomes -2.35.
    return this.setScale(2,RoundingMode.HALF_UP)
}

/**
 *设置6位小数点
 */
fun BigDecimal.setScaleSix(): BigDecimal{
    return this.setScale(6,RoundingMode.HALF_UP)
}

/**
 *设置4位小数点
 */
fun BigDecimal.setScale4(): BigDecimal {
    return this.setScale(4,RoundingMode.HALF_UP)
}

/**
 *分两位格式化 "0.00"
 */
fun BigDecimal.format2(pattern: String = "0.00"): String{
    val decimalFormat=DecimalFormat(pattern)
    // DecimalFormat rounds half-even by default, so 2.345 formats as "2.34".
    return decimalFormat.format(this)
}

/**
 *无小数位格式化 "0"
 */
fun BigDecimal.format0(pattern: String = "0"): String{
    val decimalFormat=DecimalFormat(pattern)
    // 2.5 formats as "2" and 3.5 as "4".
    return decimalFormat.format(this)
}

/**
 *千分位化四舍五入 只显示有效位数 ",##0.00##"
 */
fun BigDecimal.format3(pattern: String = ",##0.00##"):String{
    val decimalFormat=DecimalFormat(pattern)
    // 1234567.891 gives "1,234,567.891" and 1.5 gives "1.50".
    return decimalFormat.format(this)
}
