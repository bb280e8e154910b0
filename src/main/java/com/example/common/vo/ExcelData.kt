package com.example.common.vo

/**
 * Filled by ExcelUtil.readExcel. Each row's keys are the header texts in headMap.
 */
class ExcelData {
    /** 列序号 -> 表头文字 */
    var headMap: Map<Int, String> = mapOf()
    /** 每行一个 表头文字 -> 单元格值 的映射 */
    var dataList: List<Map<String, String>> = listOf()
}
