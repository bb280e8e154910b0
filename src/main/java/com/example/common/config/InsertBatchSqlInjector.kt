/*
 * Extends the default MyBatis-Plus SQL injector so every mapper gets, besides the built-in CRUD
 * statements, batch insert, always-update-by-id, BatchUpdate and row-locking select-by-id
 * statements.
 */
package com.example.common.config

import com.baomidou.mybatisplus.core.injector.AbstractMethod
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector
import com.baomidou.mybatisplus.core.metadata.TableInfo
import com.baomidou.mybatisplus.extension.injector.methods.AlwaysUpdateSomeColumnById
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn

class InsertBatchSqlInjector : DefaultSqlInjector() {
    override fun getMethodList(mapperClass: Class<*>?, tableInfo: TableInfo?): List<AbstractMethod> {
        // The superclass list is extended in place and returned, so the extra methods follow the
        // defaults.
        val methodList = super.getMethodList(mapperClass, tableInfo)
        methodList.add(InsertBatchSomeColumn())
        methodList.add(AlwaysUpdateSomeColumnById())
        methodList.add(BatchUpdate())
        methodList.add(SelectByIdForUpdate())
        return methodList
    }
}
