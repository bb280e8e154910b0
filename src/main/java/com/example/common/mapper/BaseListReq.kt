/*
 * Contract for list requests whose sort map is turned into snake_case columns.
 */
package com.example.common.mapper

import java.util.LinkedHashMap

interface BaseListReq {
    var sortColumn: LinkedHashMap<String, String>
    fun getSnakeCase(): Map<String, String> {
        return sortColumn.c2s()
    }
}
