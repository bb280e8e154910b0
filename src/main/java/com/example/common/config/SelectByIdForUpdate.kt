/*
 * Builds the injected selectByIdForUpdate statement, which reads one row by primary key with a FOR
 * UPDATE row lock.
 */
package com.example.common.config

import com.baomidou.mybatisplus.core.injector.AbstractMethod
import com.baomidou.mybatisplus.core.metadata.TableInfo
import org.apache.ibatis.mapping.MappedStatement
import org.apache.ibatis.scripting.defaults.RawSqlSource

class SelectByIdForUpdate : AbstractMethod("selectByIdForUpdate") {

    override fun injectMappedStatement(
        mapperClass: Class<*>?,
        modelClass: Class<*>?,
        tableInfo: TableInfo
    ): MappedStatement {

        // The placeholders are filled in order: select columns, table name, key column, key
        // property as a bound parameter, then the logical-delete condition (empty when the table
        // has none).
        val sql = "SELECT %s FROM %s WHERE %s=#{%s} %s for update"

        val sqlSource = RawSqlSource(
            configuration, String.format(
                sql, sqlSelectColumns(tableInfo, false),
                tableInfo.tableName, tableInfo.keyColumn, tableInfo.keyProperty,
                tableInfo.getLogicDeleteSql(true, true)
            ), Any::class.java
        )
        // The statement id must equal the mapper method name, or
        // CustomerBaseMapper.selectByIdForUpdate has nothing to bind to.
        return addSelectMappedStatementForTable(mapperClass, "selectByIdForUpdate", sqlSource, tableInfo)
    }
}
