/*
 * Base mapper that adds batch writes, a locking read, and paged, list and sum queries to
 * BaseMapper.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.core.mapper.BaseMapper
import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import org.apache.ibatis.annotations.Param
import java.io.Serializable

interface CustomerBaseMapper<T : Any> : BaseMapper<T> {
    fun batchUpdate(@Param("list") models: List<T>)

    fun insertBatchSomeColumn(@Param("list") target: List<T>): Int

    fun alwaysUpdateSomeColumnById(@Param("et") entity: T): Int

    /**
     * Takes a condition string and a column-to-direction sort map, as built by getWhereSegment and
     * BaseListReq.getSnakeCase.
     */
    fun <V> selectByPage(
        page: Page<Any>,
        @Param("ew") wrapper: KtQueryWrapper<T>,
        @Param("where") where: String,
        @Param("sort") sort: Map<String, String>
    ): Page<V>

    fun <V> selectByList(
        @Param("ew") wrapper: KtQueryWrapper<T>,
        @Param("where") where: String,
        @Param("sort") sort: Map<String, String>
    ): List<V>

    /**
     * Returns a single row as a map; calculateSum passes the BigDecimal column names and stores
     * the result as the page's sum.
     */
    fun selectByCount(
        @Param("ew") wrapper: KtQueryWrapper<T>,
        @Param("where") where: String,
        @Param("sort") sort: Map<String, String>,
        @Param("columns") columns: List<String>
    ): Map<String, Any>

    /**
     * Returns null when no row matches the id.
     */
    fun selectByIdForUpdate(id: Serializable): T?
}
