/*
 * Runs CustomerBaseMapper's extra methods against test_order inside a full Spring Boot context.
 * Because of the class-level @Transactional, Spring rolls each test back afterwards, so rows
 * seeded by insertSix never reach the next test. That same transaction is also the one
 * selectByIdForUpdate locks in. The page, sum and sort checks share one filter, qty >= 2, and one
 * request whose sort map mixes a usable entry with a malformed one.
 */
package com.example

import com.baomidou.mybatisplus.annotation.IdType
import com.baomidou.mybatisplus.annotation.TableId
import com.baomidou.mybatisplus.annotation.TableLogic
import com.baomidou.mybatisplus.annotation.TableName
import com.baomidou.mybatisplus.extension.kotlin.KtQueryWrapper
import com.baomidou.mybatisplus.extension.plugins.pagination.Page
import com.example.common.mapper.AliasKtQueryWrapper
import com.example.common.mapper.BaseListReq
import com.example.common.mapper.CustomerBaseMapper
import com.example.common.mapper.CustomerPage
import com.example.common.mapper.calculateSum
import com.example.common.mapper.getWhereSegment
import org.apache.ibatis.annotations.Mapper
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.transaction.annotation.Transactional
import java.math.BigDecimal

@SpringBootApplication
open class TestApp

/**
 * The deleted flag is the logical-delete column, so mapper selects leave out rows where it is
 * non-zero; batchUpdateChangesListedRowsById depends on this.
 */
@TableName("test_order")
class TestOrder(
    @TableId(type = IdType.AUTO) var id: Long? = null,
    var orderNo: String? = null,
    var totalAmount: BigDecimal? = null,
    var qty: Int? = null,
    @TableLogic var deleted: Int? = 0
)

@Mapper
interface TestOrderMapper : CustomerBaseMapper<TestOrder>

class Req(override var sortColumn: LinkedHashMap<String, String>) : BaseListReq

class NoDecimal(var name: String? = null)

@SpringBootTest
@Transactional
class MapperTest {
    @Autowired
    lateinit var mapper: TestOrderMapper

    @Autowired
    lateinit var jdbc: JdbcTemplate

    /**
     * The orderNo entry has a malformed direction, and getSnakeCase leaves it out, so paged
     * queries sort by total_amount only.
     */
    private val req = Req(linkedMapOf("totalAmount" to "desc", "orderNo" to "desc; drop table x"))

    /** Six rows, A-1..A-6 with amounts 10..60 and qty 1..6; qty >= 2 matches five of them. */
    private fun insertSix(): List<TestOrder> {
        val rows = (1..6).map { TestOrder(orderNo = "A-$it", totalAmount = BigDecimal("${it}0.50"), qty = it) }
        assertEquals(6, mapper.insertBatchSomeColumn(rows))
        // Sorting by qty makes index i hold A-(i+1), which the tests index into.
        return mapper.selectList(null).sortedBy { it.qty }
    }

    private fun filter() = KtQueryWrapper(TestOrder::class.java).ge(TestOrder::qty, 2)

    @Test
    fun batchInsertReturnsCountAndStoresRows() {
        val rows = insertSix()
        assertEquals(listOf("A-1", "A-6"), listOf(rows.first().orderNo, rows.last().orderNo))
        assertEquals(0, BigDecimal("60.50").compareTo(rows.last().totalAmount))
    }

    @Test
    fun pageFiltersSortsAndPages() {
        insertSix()
        val wrapper = filter()
        val page = mapper.selectByPage<TestOrder>(Page(1, 2), wrapper, getWhereSegment(wrapper, "a"), req.getSnakeCase())
        // qty 2..6 gives five matches, and page 1 of size 2 by total_amount descending is A-6 then
        // A-5.
        assertEquals(5, page.total)
        assertEquals(listOf("A-6", "A-5"), page.records.map { it.orderNo })
    }

    @Test
    fun calculateSumTotalsTheFilteredSet() {
        insertSix()
        val wrapper = filter()
        val page = mapper.selectByPage<TestOrder>(Page(1, 2), wrapper, getWhereSegment(wrapper, "a"), req.getSnakeCase())
        val ret = calculateSum(page, wrapper, req, mapper) as CustomerPage<TestOrder>
        // The sum covers all five filtered rows, 20.50+30.50+40.50+50.50+60.50 = 202.50, while the
        // page still holds two records.
        assertEquals(0, BigDecimal("202.50").compareTo(ret.sum!!["totalAmount"] as BigDecimal))
        assertEquals(2, ret.records.size)
        // The sum follows the wrapper passed in, not the page: excluding order numbers containing
        // 6 drops A-6, leaving 202.50 - 60.50 = 142.00.
        val notSix = filter().notLike(TestOrder::orderNo, "6")
        assertEquals(0, BigDecimal("142.00").compareTo((calculateSum(page, notSix, req, mapper) as CustomerPage<TestOrder>).sum!!["totalAmount"] as BigDecimal))
        // A page whose type has no BigDecimal property comes back as the same instance, with no
        // sum added.
        val plain = Page<NoDecimal>(1, 2)
        assertSame(plain, calculateSum(plain, wrapper, req, mapper))
    }

    @Test
    fun alwaysUpdateWritesNulls() {
        val row = insertSix()[0]
        row.orderNo = null
        // Unlike updateById, which skips null fields by default, this writes the null into
        // order_no.
        assertEquals(1, mapper.alwaysUpdateSomeColumnById(row))
        assertNull(mapper.selectById(row.id)!!.orderNo)
    }

    @Test
    fun batchUpdateChangesListedRowsById() {
        val rows = insertSix()
        // Plain JDBC marks A-3 deleted without going through the mapper.
        jdbc.update("update test_order set deleted = 1 where id = ?", rows[2].id)
        mapper.batchUpdate(listOf(TestOrder(id = rows[0].id, qty = 100), TestOrder(id = rows[1].id, qty = 200),
            TestOrder(id = rows[2].id, qty = 300)))
        val after = mapper.selectBatchIds(rows.map { it.id }).associate { it.orderNo to it.qty }
        // A-3 is absent because selects skip deleted rows, and A-1 and A-2 keep their order
        // numbers although the update items left them null.
        assertEquals(mapOf("A-1" to 100, "A-2" to 200, "A-4" to 4, "A-5" to 5, "A-6" to 6), after)
        // Raw JDBC shows the deleted row still has qty 3, so the batch update left it alone.
        assertEquals(3, jdbc.queryForObject("select qty from test_order where id = ?", Int::class.java, rows[2].id))
    }

    @Test
    fun selectByIdForUpdateReturnsRowInTransaction() {
        val row = insertSix()[3]
        assertEquals("A-4", mapper.selectByIdForUpdate(row.id!!)!!.orderNo)
    }

    @Test
    fun sortEntriesAndAliasedColumns() {
        assertEquals(mapOf("total_amount" to "desc"), req.getSnakeCase())
        insertSix()
        val wrapper = AliasKtQueryWrapper(TestOrder::class.java).eq(TestOrder::orderNo, "A-3")
        // The generated condition carries the table name as a column prefix.
        assertTrue(wrapper.sqlSegment.contains("test_order.order_no ="))
        assertEquals(listOf(3), mapper.selectList(wrapper).map { it.qty })
    }
}
