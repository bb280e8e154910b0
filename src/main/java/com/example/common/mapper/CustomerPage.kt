/*
 * Page that copies another page's paging values and records and adds an optional map of column
 * sums.
 */
package com.example.common.mapper

import com.baomidou.mybatisplus.extension.plugins.pagination.Page

class CustomerPage<T> constructor(val p: Page<T>, var sum: Map<String, Any>? = null) :
    Page<T>(p.current, p.size, p.total, p.searchCount()) {
    init {
        this.records = p.records
    }
}
