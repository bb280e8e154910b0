/*
 * On start-up, a CommandLineRunner batch-inserts five orders and fetches page 1, of size 2, of the
 * orders with qty of at least 2, sorted by amount descending. calculateSum then adds amount totals
 * over the whole filtered set, and the runner prints the page and writes its rows to an Excel
 * file. The page query and the sum use the same wrapper, so both cover the same rows. OrderListReq
 * supplies the sort map that getSnakeCase turns into column names.
 */
package com.example.demo

import com.baomidou.mybatisplus.annotation.IdType
import com.baomidou.mybatisplus.annotation.TableId
import com.baomidou.mybatisplus.annotation.TableName
import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import com.example.common.mapper.BaseListReq
import com.example.common.mapper.CustomerBaseMapper
import com.example.common.mapper.CustomerPage
import com.example.common.mapper.calculateSum
import com.example.common.mapper.getWhereSegment
import com.example.common.utils.ExcelUtil
import org.apache.ibatis.annotations.Mapper
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import java.io.File
import java.math.BigDecimal

@TableName("demo_order")
class Order(
    @TableId(type = IdType.AUTO) var id: Long? = null,
    var orderNo: String? = null,
    var amount: BigDecimal? = null,
    var qty: Int? = null
)

@Mapper
interface OrderMapper : CustomerBaseMapper<Order>

class OrderListReq(override var sortColumn: LinkedHashMap<String, String>) : BaseListReq

/**
 * Scanning all of com.example lets beans under com.example.common load as well.
 */
@SpringBootApplication(scanBasePackages = ["com.example"])
open class ExampleApp {
    @Bean
    open fun demo(mapper: OrderMapper) = CommandLineRunner {
        // Amounts run from 1.25 to 5.25 and qty from 1 to 5; the printed value is the inserted row
        // count.
        val inserted = mapper.insertBatchSomeColumn((1..5).map { Order(orderNo = "NO-$it", amount = BigDecimal("$it.25"), qty = it) })
        println("inserted: $inserted")

        val wrapper = KtQueryWrapper(Order::class.java).ge(Order::qty, 2)
        val req = OrderListReq(linkedMapOf("amount" to "desc"))
        val records = mapper.selectByPage<Order>(Page(1, 2), wrapper, getWhereSegment(wrapper, "a"), req.getSnakeCase())
        // On an empty table, rows NO-2..NO-5 match, so total is 4 and the amount sum is
        // 2.25+3.25+4.25+5.25 = 15.00.
        val page = calculateSum(records, wrapper, req, mapper) as CustomerPage<Order>
        page.records.forEach { println("${it.orderNo} ${it.amount} ${it.qty}") }
        println("total: ${page.total}, sum: ${page.sum}")

        val file = File("target/orders.xlsx")
        ExcelUtil.exportExcel(listOf("单号", "金额", "数量"), page.records.map { listOf(it.orderNo, it.amount, it.qty) })
            .use { wb -> file.outputStream().use { wb.write(it) } }
        println("excel: ${file.absolutePath}")
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApp>(*args)
}
