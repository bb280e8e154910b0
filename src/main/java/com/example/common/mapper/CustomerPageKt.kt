/*
 * Helpers for list queries: snake_case sort maps, alias-prefixed condition strings and column
 * totals on a page. calculateSum ties them together. It finds the BigDecimal properties of the
 * result type, builds a condition string prefixed with alias "a" and a filtered sort map, and asks
 * the mapper for the sums. Only then does it wrap the page in a CustomerPage; a result type with
 * no BigDecimal property returns the page unchanged.
 */
@file:JvmName("CustomerPageKt")

package com.example.common.mapper

import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import java.math.BigDecimal
import java.util.LinkedHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.javaType

/**
 * Must match the whole string, so a sort key or direction containing spaces, dots or punctuation
 * is dropped.
 */
private val SORT_TOKEN = Regex("\\w+")

fun LinkedHashMap<String, String>.c2s(): Map<String, String> {
    return this.map { (k, v) -> camelToSnakeCase(k) to v }
        .filter { (k, v) -> SORT_TOKEN.matches(k) && SORT_TOKEN.matches(v) }
        .toMap()
}

fun camelToSnakeCase(camelCase: String): String {
    // Example: orderAmount becomes order_amount, and userID becomes user_id, because only
    // lowercase-to-uppercase boundaries get an underscore.
    return camelCase.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
}

@OptIn(ExperimentalStdlibApi::class)
fun <T : Any> getBigDecimalFieldNames(clazz: KClass<T>): List<String> {
    return clazz.memberProperties
        .filter { it.returnType.javaType == BigDecimal::class.java }
        .map { camelToSnakeCase(it.name) }
}

// 给条件中的列名加上表别名，并去掉 ORDER BY 部分
fun <T : Any> getWhereSegment(wrapper: KtQueryWrapper<T>, alias: String): String {
    // Each pattern prefixes only the word just before the operator. For example, "status = #{x}"
    // becomes "a.status = #{x}". Everything from the last ORDER BY onward is cut off.
    return wrapper.sqlSegment.replace("(\\w+) =".toRegex(), "${alias}.$1 =")
        .replace("(\\w+)( NOT)? IN".toRegex(), "${alias}.$1$2 IN")
        .replace("(\\w+)( NOT)? LIKE".toRegex(), "${alias}.$1$2 LIKE")
        .replace("(\\w+) >".toRegex(), "${alias}.$1 >")
        .replace("(\\w+) <".toRegex(), "${alias}.$1 <")
        .replace("(\\w+) -".toRegex(), "${alias}.$1 -")
        .substringBeforeLast("ORDER BY")
}

// 存在 BigDecimal 字段时，附带查询各字段合计
inline fun <reified T : Any, V : Any> calculateSum(
    p: Page<T>,
    cond: KtQueryWrapper<V>,
    req: BaseListReq,
    mapper: CustomerBaseMapper<V>
): Page<T> {
    // Property names become snake_case to match the column names.
    val columns = getBigDecimalFieldNames(T::class)
    return if (columns.isNotEmpty()) {
        val ret = CustomerPage<T>(p)
        ret.sum = mapper.selectByCount(cond, getWhereSegment(cond, "a"), req.getSnakeCase(), columns)
        ret
    } else p
}
