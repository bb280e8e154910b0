/*
 * Exercises the shared helpers without a Spring context: session user handling, client IP lookup,
 * MD5 signing, Excel and Word export and import, bean-to-map conversion, and date and BigDecimal
 * extensions. Workbooks and documents are built in memory with POI, turned into bytes through
 * bytes(), then read back to check cell types, formats and text. Tests that set thread-bound
 * state, such as the security context or request attributes, clear it at the end.
 */
package com.example.common

import com.example.common.enums.ValidStatus
import com.example.common.exception.CustomException
import com.example.common.session.SessionUser
import com.example.common.session.getCurrentUser
import com.example.common.session.getCurrentUserId
import com.example.common.session.setCurrentUser
import com.example.common.utils.*
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockMultipartFile
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Template data: name, amount and day fill the {{...}} placeholders, and items feeds the
 * {{#items}} table row.
 */
class Doc(val name: String, val amount: BigDecimal, val day: LocalDate, val items: List<Map<String, Any>>)

class UtilTest {
    /**
     * Runs write against a fresh in-memory stream and returns what it wrote.
     */
    private fun bytes(write: (OutputStream) -> Unit) = ByteArrayOutputStream().also(write).toByteArray()

    @Test
    fun sessionUser() {
        // With an empty context, the helpers fall back to id -1 and an account named system.
        SecurityContextHolder.clearContext()
        assertEquals(-1L, getCurrentUserId())
        assertEquals("system", getCurrentUser().account)
        val user = SessionUser().apply {
            id = 7; account = "u"; pwd = "secret"; roleCodes = listOf("ADMIN"); status = ValidStatus.启用
        }
        setCurrentUser(user)
        val current = getCurrentUser()
        // getCurrentUser hands back a copy with the password masked and the roles cleared. The
        // principal stored in the context keeps both, and its authorities come from roleCodes.
        assertEquals("******", current.pwd)
        assertTrue(current.roleCodes.isEmpty())
        assertEquals(7L, getCurrentUserId())
        val principal = SecurityContextHolder.getContext().authentication.principal as SessionUser
        assertEquals("secret", principal.pwd)
        assertEquals(listOf("ADMIN"), principal.authorities.map { it.authority })
        assertTrue(user.isEnabled)
        user.status = ValidStatus.禁用
        assertFalse(user.isEnabled)
        SecurityContextHolder.clearContext()
    }

    @Test
    fun clientIpFromHeaders() {
        val request = MockHttpServletRequest()
        RequestContextHolder.setRequestAttributes(ServletRequestAttributes(request))
        try {
            assertEquals("127.0.0.1", IpUtil.getClientIp())
            request.addHeader("X-Real-IP", "unknown")
            request.addHeader("Proxy-Client-IP", "127.0.0.3")
            request.addHeader("X-Forwarded-For", "127.0.0.2")
            // The unknown X-Real-IP value is passed over, and X-Forwarded-For wins over
            // Proxy-Client-IP.
            assertEquals("127.0.0.2", IpUtil.getClientIp())
            request.removeHeader("X-Forwarded-For")
            request.addHeader("X-Forwarded-For", "203.0.113.5, 198.51.100.7, 10.0.0.2")
            // With three forwarded addresses the second one comes back, not the first and not the
            // private last one.
            assertEquals("198.51.100.7", IpUtil.getClientIp())
            request.remoteAddr = "198.51.100.9"
            assertEquals("198.51.100.9", IpUtil.getClientIp())
        } finally {
            RequestContextHolder.resetRequestAttributes()
        }
    }

    @Test
    fun md5SignAndVerify() {
        val sign = MD5Util.sign("a=1&b=2", "key")
        assertTrue(MD5Util.verify("a=1&b=2", sign, "key", "UTF-8"))
        // Changed content fails verification, here with a null charset argument.
        assertFalse(MD5Util.verify("a=1&b=3", sign, "key", null))
        // An unknown charset name surfaces as a RuntimeException.
        assertThrows(RuntimeException::class.java) { MD5Util.sign("a", "key", "no-such-charset") }
    }

    @Test
    fun exportExcelWritesTypedCells() {
        val rows = listOf(listOf<Any?>("x", 3, BigDecimal("1.5"), LocalDate.of(2026, 1, 31), LocalDateTime.of(2026, 1, 31, 8, 30), null))
        val sheet = XSSFWorkbook(ByteArrayInputStream(bytes(ExcelUtil.exportExcel(listOf("名称", "数量", "金额", "日期", "时间", "空"), rows)::write))).getSheetAt(0)
        assertEquals("名称", sheet.getRow(0).getCell(0).stringCellValue)
        val row = sheet.getRow(1)
        assertEquals(CellType.NUMERIC, row.getCell(1).cellType)
        assertEquals(1.5, row.getCell(2).numericCellValue)
        assertTrue(DateUtil.isCellDateFormatted(row.getCell(3)))
        assertEquals("yyyy-MM-dd", row.getCell(3).cellStyle.dataFormatString)
        assertEquals("yyyy-MM-dd HH:mm", row.getCell(4).cellStyle.dataFormatString)
        // A null value becomes an empty string cell.
        assertEquals("", row.getCell(5).stringCellValue)
        // POI measures column width in 1/256 of a character, so this asks for at least five
        // characters.
        assertTrue(sheet.getColumnWidth(0) >= 5 * 256)
    }

    @Test
    fun exportExcelWithPaginationWritesEveryPage() {
        val out = ByteArrayOutputStream()
        val pages = mutableListOf<Int>()
        ExcelUtil.exportExcelWithPagination(listOf("n"), { page, size, offset: Int ->
            pages += page
            (page * size until minOf(5, page * size + size)).map { listOf<Any?>(it + offset) }
        }, 5, 2, 10, out)
        assertEquals(listOf(0, 1, 2), pages)
        val sheet = XSSFWorkbook(ByteArrayInputStream(out.toByteArray())).getSheetAt(0)
        // Sheet rows 1..5 hold 10..14 under the header, and no row follows.
        assertEquals((10..14).map { it.toDouble() }, (1..5).map { sheet.getRow(it).getCell(0).numericCellValue })
        assertNull(sheet.getRow(6))
    }

    private fun sheetBytes(wb: org.apache.poi.ss.usermodel.Workbook): ByteArray {
        val sheet = wb.createSheet()
        sheet.createRow(0).apply { createCell(0).setCellValue("name"); createCell(1).setCellValue("qty") }
        sheet.createRow(1).apply { createCell(0).setCellValue("a"); createCell(1).setCellValue(3.0) }
        // Row 2 holds only blank strings and row 3 is never created; readExcel skips both, so only
        // a and b come back.
        sheet.createRow(2).apply { createCell(0).setCellValue(" "); createCell(1).setCellValue("") }
        sheet.createRow(4).apply { createCell(0).setCellValue("b"); createCell(1).setCellValue(4.5) }
        return bytes(wb::write)
    }

    @Test
    fun readExcelGivesHeadAndRows() {
        val expected = listOf(mapOf("name" to "a", "qty" to "3"), mapOf("name" to "b", "qty" to "4.5"))
        val xlsx = ExcelUtil.readExcel(sheetBytes(XSSFWorkbook()), "t.xlsx", 1, 2)!!
        assertEquals(mapOf(0 to "name", 1 to "qty"), xlsx.headMap)
        // Numeric cells come back as text, 3.0 as 3 and 4.5 as 4.5.
        assertEquals(expected, xlsx.dataList)
        // The extension check ignores case.
        assertEquals(expected, ExcelUtil.readExcel(sheetBytes(XSSFWorkbook()), "T.XLSX", 1, 2)!!.dataList)
        // The MultipartFile overload reads the older .xls format too.
        val xls = ExcelUtil.readExcel(MockMultipartFile("file", "t.xls", null, sheetBytes(HSSFWorkbook())), 1, 2)!!
        assertEquals(expected, xls.dataList)
        // An unsupported extension yields null rather than an error.
        assertNull(ExcelUtil.readExcel(ByteArray(0), "t.txt", 1, 2))
        val e = assertThrows(RuntimeException::class.java) { ExcelUtil.readExcel("plain".toByteArray(), "t.xlsx", 1, 2) }
        // Bytes that are not a workbook raise a RuntimeException carrying this fixed message.
        assertEquals("读取excel失败！", e.message)
    }

    @Test
    fun exportOfficeFillsTemplates() {
        val data = Doc("票据", BigDecimal("1234.5"), LocalDate.of(2026, 1, 31), listOf(mapOf("no" to "x1"), mapOf("no" to "x2")))
        val docx = XWPFDocument()
        docx.createParagraph().createRun().setText("{{name}} {{amount}} {{day}}")
        val table = docx.createTable(2, 1)
        table.getRow(0).getCell(0).text = "编号"
        table.getRow(1).getCell(0).text = "{{#items}}[no]"
        val docOut = XWPFDocument(ByteArrayInputStream(ExcelUtil.exportOffice(data, bytes(docx::write), "t.docx")))
        // The amount is filled as 1,234.50, matching format3, and the date as yyyy-MM-dd.
        assertEquals("票据 1,234.50 2026-01-31", docOut.paragraphs[0].text)
        // The {{#items}} row repeats once per list entry, with [no] taken from each map.
        assertEquals(listOf("编号", "x1", "x2"), docOut.tables[0].rows.map { it.getCell(0).text })

        val xlsx = XSSFWorkbook()
        xlsx.createSheet().createRow(0).apply { createCell(0).setCellValue("{{name}}"); createCell(1).setCellValue("{{amount}}") }
        val row = XSSFWorkbook(ByteArrayInputStream(ExcelUtil.exportOffice(data, bytes(xlsx::write), "t.xlsx"))).getSheetAt(0).getRow(0)
        // Cell placeholders in an .xlsx template get the same formatting.
        assertEquals(listOf("票据", "1,234.50"), listOf(row.getCell(0).stringCellValue, row.getCell(1).stringCellValue))

        // A .pdf template raises CustomException.
        assertThrows(CustomException::class.java) { ExcelUtil.exportOffice(data, ByteArray(0), "t.pdf") }
    }

    @Test
    fun beanToMap() {
        val map = BeanUtil.convertToMap(Doc("n", BigDecimal.ONE, LocalDate.of(2026, 1, 1), listOf()))
        // Values keep their own types and are not turned into text.
        assertEquals(mapOf("name" to "n", "amount" to BigDecimal.ONE, "day" to LocalDate.of(2026, 1, 1), "items" to listOf<Any>()), map)
    }

    @Test
    fun dateHelpersAndRanges() {
        // The inclusive range steps day by day across 29 February 2024 into March.
        assertEquals((27..29).map { LocalDate.of(2024, 2, it) } + (1..2).map { LocalDate.of(2024, 3, it) },
            (LocalDate.of(2024, 2, 27)..LocalDate.of(2024, 3, 2)).toList())
        // A range whose start is after its end yields no days.
        assertTrue((LocalDate.of(2024, 3, 2)..LocalDate.of(2024, 3, 1)).toList().isEmpty())
        val day = "2026-01-31".toLocalDate()
        assertEquals(day, day.toDate().toLocalDate())
        assertEquals("2026-01-31 08:05", day.atTime(8, 5).format2())
        // Hours and minutes pack into one number: 17*100 + 16 = 1716.
        assertEquals(1716, "17:16".toTimeInt())
        assertEquals(LocalTime.of(8, 5), LocalTime.of(8, 5).toSqlTime().toLocalTime2())
    }

    @Test
    fun bigDecimalScalesAndFormats() {
        // Here halves round away from zero: -2.5 becomes -3 and 1.005 becomes 1.01.
        assertEquals(BigDecimal("-3"), BigDecimal("-2.5").setScaleZero())
        assertEquals(BigDecimal("1.01"), BigDecimal("1.005").setScaleTwo())
        // format2 gives 1.00 for 1.005, unlike setScaleTwo above.
        assertEquals("1.00", BigDecimal("1.005").format2())
        assertEquals("1,234.50", BigDecimal("1234.5").format3())
        // format3 groups thousands, pads 1234.5 to two decimals and cuts 1234.56789 to four,
        // rounding the last digit up.
        assertEquals("1,234.5679", BigDecimal("1234.56789").format3())
    }
}
