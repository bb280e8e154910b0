/*
 * Builds and reads spreadsheets and fills Office templates with Apache POI, EasyPoi and poi-tl.
 * The two exporters write a bold header row and then one row per value list. They pick a cell
 * value and a getStyle style for each value's type, and widen each column from calcLength before
 * setting its width in POI units. The readers check the file name, open the stream as HSSF or
 * XSSF, and turn one sheet into a header map plus row maps keyed by header text, reading every
 * cell with parseValue. Template export turns the data into a map, formats its values with
 * formatData, and renders them into a Word or Excel template.
 */
package com.example.common.utils

import cn.afterturn.easypoi.excel.ExcelExportUtil
import cn.afterturn.easypoi.excel.entity.TemplateExportParams
import com.deepoove.poi.XWPFTemplate
import com.deepoove.poi.config.Configure
import com.deepoove.poi.plugin.table.LoopRowTableRenderPolicy
import com.example.common.exception.CustomException
import com.example.common.vo.ExcelData
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import kotlin.math.roundToInt
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.slf4j.LoggerFactory
import org.springframework.web.multipart.MultipartFile

/**
 * Excel 工具类
 */
object ExcelUtil {
    
    private val logger = LoggerFactory.getLogger(ExcelUtil::class.java)
    
    /**
     * Matches names ending in ".xls" or ".xlsx" in any letter case. The public readExcel overloads
     * return null for any other name before opening the data.
     */
    private const val REGEX_EXCEL = "^.+\\.(?i)((xls)|(xlsx))$"
    /**
     * A ".xlsx" suffix in any case selects the XSSF reader. Every other accepted name is opened as
     * HSSF.
     */
    private const val REGEX_XLSX = "^.+\\.(?i)xlsx$"
    
    /**
     * 导出 Excel 文件（带数据处理）
     */
    fun exportExcel(
        titles: List<String>,
        rows: List<List<Any?>>
    ): Workbook {
        // The workbook is returned unwritten, so the caller must write and close it. Nothing here
        // touches its streaming temp storage.
        val wb = SXSSFWorkbook()
        val sheet = wb.createSheet("new sheet")
        
        var rowIndex = 0
        val headRow = sheet.createRow(rowIndex++)
        // Holds one width per title. A data row with more values than titles makes the
        // columnWidths index throw, so no row may be longer than the header.
        val columnWidths = FloatArray(titles.size)
        val titleStyle = getStyle(wb, true)
        // All four styles are created once and shared by every cell. Creating a style per cell
        // would add a new style record to the workbook for each cell.
        val style = getStyle(wb)
        val dateStyle1 = getStyle(wb, dateType = 1)
        val dateStyle2 = getStyle(wb, dateType = 2)
        
        // 创建标题
        titles.forEachIndexed { index, title ->
            val cell = headRow.createCell(index)
            cell.setCellValue(title)
            cell.cellStyle = titleStyle
            columnWidths[index] = columnWidths[index].coerceAtLeast(calcLength(title))
        }
        
        // 填充数据
        rows.forEach {
            val curRow = sheet.createRow(rowIndex++)
            it.forEachIndexed { index, value ->
                val cell = curRow.createCell(index)
                // The plain style is set first so that the date branches below can replace it.
                // Every other type keeps it.
                cell.cellStyle = style
                when {
                    value == null -> cell.setCellValue("")
                    value is String -> cell.setCellValue(value)
                    // Long, Int and BigDecimal are stored as double numeric cells. Digits beyond
                    // double precision are lost in the cell, but calcLength still measures the
                    // full value.
                    value is Long -> cell.setCellValue(value.toDouble())
                    value is Int -> cell.setCellValue(value.toDouble())
                    value is BigDecimal -> cell.setCellValue(value.toDouble())
                    value is Double -> cell.setCellValue(value)
                    value is Date -> {
                        cell.setCellValue(value)
                        cell.cellStyle = dateStyle1
                    }
                    value is LocalDate -> {
                        cell.setCellValue(value.toDate())
                        cell.cellStyle = dateStyle2
                    }
                    value is LocalDateTime -> {
                        cell.setCellValue(value.toDate())
                        cell.cellStyle = dateStyle1
                    }
                    else -> cell.setCellValue(value.toString())
                }
                // A null value is measured as an empty string, which gives the minimum width of 1.
                columnWidths[index] = columnWidths[index].coerceAtLeast(calcLength(value ?: ""))
            }
        }
        
        // 设置列宽
        columnWidths.forEachIndexed { index, width ->
            var columnWidth = (width * 256 + 512).roundToInt()
            // Caps the width at 254 characters (65024 units), which keeps very long text from
            // producing an oversized column.
            if (columnWidth > 254 * 256) {
                columnWidth = 254 * 256
            }
            sheet.setColumnWidth(index, columnWidth)
        }
        
        return wb
    }
    
    /**
     * 获取样式
     */
    fun getStyle(
        wb: SXSSFWorkbook,
        isTitle: Boolean = false,
        dateType: Int = 0,
        bg: Short? = null,
        numberFormat: String? = null
    ): CellStyle {
        // Each call adds a new style to the workbook, so callers create styles once and reuse
        // them. The base is centered text with thin borders on all four sides.
        val style = wb.createCellStyle()
        style.alignment = HorizontalAlignment.CENTER
        style.verticalAlignment = VerticalAlignment.CENTER
        style.borderTop = BorderStyle.THIN
        style.borderBottom = BorderStyle.THIN
        style.borderLeft = BorderStyle.THIN
        style.borderRight = BorderStyle.THIN
        
        if (isTitle){
            val font = wb.createFont()
            font.bold = true
            style.setFont(font)
        }
        
        // dateType 1 shows date and minutes, and 2 shows the date only. Any other value leaves the
        // default format.
        if (dateType == 1) {
            style.dataFormat = wb.creationHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm")
        }
        
        if (dateType == 2) {
            style.dataFormat = wb.creationHelper.createDataFormat().getFormat("yyyy-MM-dd")
        }
        
        if (bg != null) {
            style.setFillForegroundColor(bg)
            style.fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        
        // Checked after the date formats, so a non-empty numberFormat replaces any date format
        // with a thousands-separated two-decimal pattern and aligns right.
        if (!numberFormat.isNullOrEmpty()) {
            val df = wb.createDataFormat()
            style.dataFormat = df.getFormat("#,##0.00")
            style.alignment = HorizontalAlignment.RIGHT
        }
        
        return style
    }
    
    /**
     * 计算长度
     */
    private fun calcLength(o: Any): Float {
        // Turns the value into the text the column must fit. BigDecimal is scaled to 6 decimals
        // and dates use a fixed pattern, so the width follows that text and not the cell's display
        // format.
        val s = when (o) {
            is String -> o
            is Long -> o.toString()
            is Int -> o.toString()
            is BigDecimal -> o.setScale(6, RoundingMode.HALF_UP).toString()
            is Double -> o.toString()
            is Date -> o.format("yyyy-M-d HH:mm")
            is LocalDate -> o.toDate().format("yyyy-M-d HH:mm")
            else -> o.toString()
        }
        
        var len = 0f
        var numberCount = 0
        var number2Count = 0
        
        for (ch in s) {
            when {
                // CJK ideographs count as two units, digits and other symbols 1.1, and ASCII
                // letters 1. For example, "名称" gives 4 and "ab1" gives 3.1, before the +1 at the
                // end.
                ch in '\u4e00'..'\u9fa5' -> len += 2
                ch in '0'..'9' -> {
                    len += 1.1f
                    numberCount++
                }
                ch in 'A'..'Z' || ch in 'a'..'z' -> len += 1
                else -> len += 1.1f
            }
        }
        
        // 纯数字时按千分位补充宽度
        if (o.toString().length == number2Count + numberCount) {
            // Adds 1.1 for each thousands group after the first. For example, Long 1234567 has 7
            // digits, so count is 7/3-1 = 1, and length becomes 7.7+1.1+1 = 9.8.
            val count = (numberCount / 3) - 1
            if (count > 0) {
                len += (1.1 * count).toFloat()
            }
        }
        
        return len + 1
    }
    
    /**
     * 读取 Excel 文件
     */
    fun readExcel(
        file: MultipartFile,
        beginRow: Int,
        totalCol: Int
    ): ExcelData? {
        // The `!!` throws a NullPointerException outside the try block when the upload has no
        // original file name, so that case is not wrapped into the generic failure below.
        val fileName = file.originalFilename!!
        
        if (!fileName.matches(Regex(REGEX_EXCEL))) {
            return null
        }
        
        // Any name that passed the first check but is not .xlsx goes to the 2003 (HSSF) path.
        val isExcel2003 = !fileName.matches(Regex(REGEX_XLSX))
        
        // Any failure while opening or parsing is logged with its cause and rethrown as a
        // RuntimeException that carries only a fixed message.
        return try {
            readExcel(file.inputStream, beginRow, totalCol, isExcel2003)
        } catch (exception: Exception) {
            logger.error(exception.message, exception)
            throw RuntimeException("读取excel失败！")
        }
    }
    
    /**
     * Same as the upload variant, but it works on bytes held in memory, with the file name given
     * separately to choose the format.
     */
    fun readExcel(
        bytes: ByteArray,
        fileOriginName: String,
        beginRow: Int,
        totalCol: Int
    ): ExcelData? {
        if (!fileOriginName.matches(Regex(REGEX_EXCEL))) {
            return null
        }
        
        val isExcel2003 = !fileOriginName.matches(Regex(REGEX_XLSX))
        
        return try {
            readExcel(DataInputStream(ByteArrayInputStream(bytes)), beginRow, totalCol, isExcel2003)
        } catch (exception: Exception) {
            logger.error(exception.message, exception)
            throw RuntimeException("读取excel失败！")
        }
    }
    
    private fun readExcel(
        inputStream: InputStream,
        beginRow: Int,
        totalCol: Int,
        isExcel2003: Boolean
    ): ExcelData? {
        // `use` closes the stream after the workbook has been built and read, whether or not
        // reading succeeds.
        return inputStream.use {
            val wb = if (isExcel2003) {
                HSSFWorkbook(it)
            } else {
                XSSFWorkbook(it)
            }
            
            readWorkBook(wb, beginRow, totalCol)
        }
    }
    
    private fun readWorkBook(wb: Workbook, beginRow: Int, totalCol: Int): ExcelData? {
        // beginRow must be at least 1, because row 0 is always taken as the header. A negative
        // totalCol returns null, and 0 yields an empty header map with one empty map per non-blank
        // data row.
        if (beginRow < 1 || totalCol < 0) {
            return null
        }
        
        var headRow: Row? = null
        val headMap = HashMap<Int, String>()
        val dataList = ArrayList<HashMap<String, String>>()
        
        // If no sheet qualifies, the result still holds an empty header map and an empty data
        // list, not null.
        for (k in 0 until wb.numberOfSheets) {
            val sheet = wb.getSheetAt(k)
            val totalRows = sheet.physicalNumberOfRows
            
            // The header and data come only from the first sheet that has at least beginRow+1
            // physical rows and a non-empty row 0. Later sheets are skipped once headRow is set.
            if (totalRows >= beginRow + 1 && isEmpty(headRow)) {
                headRow = sheet.getRow(0)
                if (isEmpty(headRow)) continue
                for (c in 0 until totalCol) {
                    val headCell = headRow.getCell(c)
                    headMap[c] = if (headCell == null) {
                        // A missing header cell is keyed by its column index, so column 2 becomes
                        // "2".
                        c.toString()
                    } else {
                        parseValue(headCell)
                    }
                }
                
                // Runs to lastRowNum and not physicalNumberOfRows, so rows after gaps are reached.
                // Missing or all-blank rows are skipped, not added as empty maps.
                for (r in beginRow..sheet.lastRowNum) {
                    val row = sheet.getRow(r)
                    if (!isEmpty(row)) {
                        val dataMap = HashMap<String, String>()
                        for (c in 0 until totalCol) {
                            val cell = row.getCell(c)
                            // Values are keyed by header text, so two columns with the same header
                            // leave only the later column's value in each row map.
                            dataMap[headMap[c]!!] = if (cell == null) "" else parseValue(cell)
                        }
                        dataList.add(dataMap)
                    }
                }
            }
        }
        
        return ExcelData().apply {
            this.headMap = headMap
            this.dataList = dataList
        }
    }
    
    /**
     * A row counts as empty when it is null or every existing cell parses to an empty string after
     * trimming. Cells holding only spaces are therefore blank too.
     */
    private fun isEmpty(row: Row?): Boolean {
        if (row == null) return true
        
        for (cell in row) {
            val value = parseValue(cell)
            if (value != "") return false
        }
        
        return true
    }
    
    private fun parseValue(cell: Cell): String {
        var value = ""
        
        when (cell.cellType) {
            // Returns the formula text itself, not its computed result.
            CellType.FORMULA -> value = cell.cellFormula
            CellType.NUMERIC -> {
                // Date-formatted numbers become yyyy-MM-dd text. Other numbers drop trailing zeros
                // and use no grouping, and at most 11 decimals. For example, 3.0 gives "3" and
                // 1234.5 gives "1234.5".
                if (DateUtil.isCellDateFormatted(cell)) {
                    value = cell.dateCellValue?.format("yyyy-MM-dd") ?: ""
                } else {
                    val doubleVal = cell.numericCellValue
                    val df = DecimalFormat("#.###########")
                    value = df.format(doubleVal)
                }
            }
            CellType.STRING -> value = cell.stringCellValue
            CellType.BOOLEAN -> value = cell.booleanCellValue.toString()
            else -> {}
        }
        
        // Blank, error and other cell types fall through to an empty string. Trimming removes
        // every character at or below the space character, including control characters.
        return value.trim { it <= ' ' }
    }
    
    /**
     * 导出 Office 文档
     */
    fun exportOffice(data: Any, fileData: ByteArray, fileName: String): ByteArray {
        // The suffix runs from the last dot and is compared case-sensitively, so ".DOCX" hits the
        // error branch. A name without a dot makes substring throw an index exception, which the
        // IOException handler below does not catch.
        val suffix = fileName.substring(fileName.lastIndexOf("."))
        
        try {
            // ".doc" templates go through the same poi-tl renderer as ".docx", and ".xls" through
            // the same EasyPoi path as ".xlsx".
            val output = when (suffix) {
                ".doc" -> exportDocx(fileData, data)
                ".xls" -> exportExcelTemplate(fileData, data)
                ".docx" -> exportDocx(fileData, data)
                ".xlsx" -> exportExcelTemplate(fileData, data)
                else -> throw CustomException("模板错误，支持work 和 excel导出！")
            }
            
            // Both helpers return null after logging their own failure, and that null becomes a
            // CustomException here. `use` closes the buffer after it is copied to a byte array.
            return output?.use { it.toByteArray() }
                ?: throw CustomException("导出失败！")
        } catch (e: IOException) {
            logger.error("模板导出", e)
            throw CustomException("导出失败")
        }
    }
    
    private fun exportExcelTemplate(fileData: ByteArray, data: Any): ByteArrayOutputStream? {
        return try {
            val inputStream = ByteArrayInputStream(fileData)
            // WorkbookFactory detects the format from the content, so ".xls" and ".xlsx" templates
            // both open here.
            val templateWb = WorkbookFactory.create(inputStream)
            
            val templateExportParams = TemplateExportParams().apply {
                this.templateWb = templateWb
            }
            
            val dataMap = BeanUtil.convertToMap(data)
            // Values are already formatted as strings when EasyPoi fills the template, so dates
            // and numbers land in template cells as text.
            val workbook = ExcelExportUtil.exportExcel(templateExportParams, formatNestedData(dataMap))
            val outputStream = ByteArrayOutputStream()
            workbook.write(outputStream)
            workbook.close()
            outputStream.flush()
            outputStream
        } catch (e: Exception) {
            logger.error("导出excel", e)
            null
        }
    }
    
    private fun exportDocx(fileData: ByteArray, data: Any): ByteArrayOutputStream? {
        return try {
            // SpringEL is off, so tags are plain names. Tags prefixed with '#' use
            // LoopRowTableRenderPolicy and repeat a table row for each item of a list value.
            val config = Configure.builder().apply {
                useSpringEL(false)
                addPlugin('#', LoopRowTableRenderPolicy(true))
            }

            val inputStream = ByteArrayInputStream(fileData)
            val template = XWPFTemplate.compile(inputStream, config.build())

            val dataMap = BeanUtil.convertToMap(data)
            val render = template.render(formatNestedData(dataMap))
            val outputStream = ByteArrayOutputStream()
            // writeAndClose writes the rendered document and closes the template, and the input
            // buffer is closed after it.
            render.writeAndClose(outputStream)
            inputStream.close()
            outputStream.flush()
            outputStream
        } catch (e: Exception) {
            logger.error("导出docx", e)
            null
        }
    }
    
    /**
     * 分页导出 Excel 文件
     * @param titles 标题列表
     * @param dataProvider 数据提供者函数，接收页码、每页大小和查询条件，返回数据列表
     * @param totalCount 总记录数
     * @param pageSize 每页大小，默认1000条
     * @param condition 查询条件
     * @param outputStream 输出流
     */
    fun <T> exportExcelWithPagination(
        titles: List<String>,
        dataProvider: (page: Int, pageSize: Int, condition: T) -> List<List<Any?>>,
        totalCount: Long,
        pageSize: Int = 1000,
        condition: T,
        outputStream: OutputStream
    ) {
        // Keeps only 100 rows in memory, so earlier rows are flushed out and cannot be revisited.
        // That is why column widths are tracked in an array rather than read back from cells.
        val wb = SXSSFWorkbook(100) // 保持100行在内存中
        val sheet = wb.createSheet("导出数据")

        var rowIndex = 0
        // `use` closes the workbook when the export ends or fails. The caller's outputStream is
        // flushed but never closed, so the caller keeps ownership of it.
        wb.use { workbook ->
            // 预定义样式，避免重复创建
            val titleStyle = getStyle(workbook, true)
            val defaultStyle = getStyle(workbook)
            val dateStyle1 = getStyle(workbook, dateType = 1)
            val dateStyle2 = getStyle(workbook, dateType = 2)

            // 创建标题行
            val headRow = sheet.createRow(rowIndex++)
            val columnWidths = FloatArray(titles.size)

            titles.forEachIndexed { index, title ->
                val cell = headRow.createCell(index)
                cell.setCellValue(title)
                cell.cellStyle = titleStyle
                // Widths start from the title length. Data values can only widen a column from
                // there.
                columnWidths[index] = calcLength(title)
            }

            // 分页处理数据
            val totalPages = ((totalCount + pageSize - 1) / pageSize).toInt()

            // Page numbers passed to dataProvider start at 0 and run to totalPages-1. Rows from
            // all pages go one after another into the same sheet.
            repeat(totalPages) { page ->
                val pageData = dataProvider(page, pageSize, condition)

                pageData.forEach { rowData ->
                    val currentRow = sheet.createRow(rowIndex++)

                    rowData.forEachIndexed { colIndex, value ->
                        val cell = currentRow.createCell(colIndex)

                        // Every branch sets a style, because these cells start with no preset
                        // style.
                        when (value) {
                            null -> {
                                cell.setCellValue("")
                                cell.cellStyle = defaultStyle
                            }
                            is String -> {
                                cell.setCellValue(value)
                                cell.cellStyle = defaultStyle
                            }
                            is Long -> {
                                cell.setCellValue(value.toDouble())
                                cell.cellStyle = defaultStyle
                            }
                            is Int -> {
                                cell.setCellValue(value.toDouble())
                                cell.cellStyle = defaultStyle
                            }
                            is BigDecimal -> {
                                cell.setCellValue(value.toDouble())
                                cell.cellStyle = defaultStyle
                            }
                            is Double -> {
                                cell.setCellValue(value)
                                cell.cellStyle = defaultStyle
                            }
                            is Date -> {
                                cell.setCellValue(value)
                                cell.cellStyle = dateStyle1
                            }
                            is LocalDate -> {
                                cell.setCellValue(value.toDate())
                                cell.cellStyle = dateStyle2
                            }
                            is LocalDateTime -> {
                                cell.setCellValue(value.toDate())
                                cell.cellStyle = dateStyle1
                            }
                            else -> {
                                cell.setCellValue(value.toString())
                                cell.cellStyle = defaultStyle
                            }
                        }

                        // 更新列宽
                        columnWidths[colIndex] = columnWidths[colIndex].coerceAtLeast(calcLength(value ?: ""))
                    }
                }

                // 定期清理内存
                if (page % 10 == 0) {
                    System.gc()
                }
            }

            // 设置列宽
            columnWidths.forEachIndexed { index, width ->
                var columnWidth = (width * 256 + 512).roundToInt()
                if (columnWidth > 254 * 256) {
                    columnWidth = 254 * 256
                }
                sheet.setColumnWidth(index, columnWidth)
            }

            // 直接写入输出流
            workbook.write(outputStream)
            outputStream.flush()
        }
    }

    /**
     * Turns a value into display text for templates. Dates become yyyy-MM-dd, and numbers get
     * thousands grouping with 2 to 6 decimals: 1234.5 gives "1,234.50" and 0.1234567 gives
     * "0.123457". Maps and lists are formatted recursively, and anything else is returned as it
     * is.
     */
    fun formatData(data: Any?): Any? {
        return when (data) {
            is Date -> SimpleDateFormat("yyyy-MM-dd").format(data)
            is LocalDate -> data.format2()
            is LocalDateTime -> data.format2()
            is Number -> DecimalFormat("#,##0.00####").format(data)
            is Map<*, *> -> data.mapValues { formatData(it.value) }
            is List<*> -> data.map { formatData(it) }
            else -> data
        }
    }

    /**
     * Formats only the values of the top-level map and keeps its keys, while formatData handles
     * any nested maps and lists.
     */
    fun formatNestedData(data: Map<String, Any?>): Map<String, Any?> {
        return data.mapValues { formatData(it.value) }
    }
}
