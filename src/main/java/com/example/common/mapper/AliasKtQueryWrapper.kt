/*
 * Kotlin query wrapper that prefixes every column it renders with the entity's lowercase table
 * name, so its conditions can be used in queries over several tables.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.core.metadata.TableInfoHelper
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils
import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import kotlin.reflect.KProperty1

class AliasKtQueryWrapper<T : Any>(entityClass: Class<T>) : KtQueryWrapper<T>(entityClass) {
    /**
     * Set once from the table metadata; entities without metadata fall back to alias "t".
     */
    private val alias: String = getTableAlias(entityClass)

    private fun getTableAlias(entityClass: Class<T>): String {
        val tableInfo = TableInfoHelper.getTableInfo(entityClass)
        return tableInfo?.tableName?.lowercase() ?: "t"
    }

    override fun columnToString(kProperty: KProperty1<in T, *>): String? {
        return this.columnToString(kProperty, true)
    }

    // 返回带表别名前缀的列名
    private fun columnToString(kProperty: KProperty1<in T, *>, onlyColumn: Boolean): String? {
        // An unknown property gives null instead of a bare, unprefixed column.
        val cache = this.columnMap[LambdaUtils.formatKey(kProperty.name)]
        return if (cache != null) {
            // Example: property userName mapped to user_name on table SYS_USER renders as
            // sys_user.user_name; with onlyColumn false, the select form of the column is used
            // instead.
            alias + "." + if (onlyColumn) cache.column else cache.columnSelect
        } else null
    }
}
