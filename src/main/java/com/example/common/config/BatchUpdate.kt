package com.example.common.config

import com.baomidou.mybatisplus.core.injector.AbstractMethod
import com.baomidou.mybatisplus.core.metadata.TableInfo
import org.apache.ibatis.mapping.MappedStatement

/**
 * This registers one batchUpdate statement per mapper entity. It updates each listed entity by its
 * key.
 */
class BatchUpdate : AbstractMethod("batchUpdate") {

    override fun injectMappedStatement(
        mapperClass: Class<*>?,
        modelClass: Class<*>?,
        tableInfo: TableInfo
    ): MappedStatement {

        // One UPDATE per list item, separated by ";", so the JDBC URL needs allowMultiQueries=true.
        // Each row gets the item's non-null columns, matched by its id.
        val sql = "<script>\n<foreach collection=\"list\" item=\"item\" separator=\";\">\n" +
                "UPDATE %s %s WHERE %s=#{%s} %s\n</foreach>\n</script>"

        // Columns bind through the "item." prefix to each list element. The logic-delete clause
        // leaves soft-deleted rows unchanged, as the batch update test checks.
        val sqlSource = createSqlSource(
            configuration, String.format(
                sql, tableInfo.tableName,
                sqlSet(tableInfo.isWithLogicDelete, false, tableInfo, false, "item", "item."),
                tableInfo.keyColumn, "item." + tableInfo.keyProperty,
                tableInfo.getLogicDeleteSql(true, true)
            ), modelClass
        )
        // The statement id must match the batchUpdate method name on the mapper.
        return addUpdateMappedStatement(mapperClass, modelClass, "batchUpdate", sqlSource)
    }
}
