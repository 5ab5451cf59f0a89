/*
 * Robolectric tests of the capture path through LedgerRepository and the real database. A
 * notification posted to PaymentNotificationListener should become a stored row plus notice-log
 * entries. Boot and package-replace broadcasts should each request a listener rebind. insertParsed
 * is checked for skipping reposts and repeated order ids, grouping near-duplicates from two
 * channels, CSV export and reimport, and remembered merchant categories. Singletons are reset
 * around every test so each one starts with a fresh database; rows() and notices() block to read
 * its current contents.
 */
package com.dalvania.ledger.data

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.dalvania.core.model.BillKind
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.ledger.awaitMain
import com.dalvania.ledger.capture.PaymentNotificationListener
import com.dalvania.ledger.data.db.AppDatabase
import com.dalvania.ledger.resetSingletons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use fetches the repository again after resetSingletons has cleared
     * it.
     */
    private val repo get() = LedgerRepository.get(app)
    private val t0 = 1_760_000_000_000L

    /**
     * Runs both before and after each test, so no database or repository instance carries over
     * between tests.
     */
    @Before @After fun reset() = resetSingletons()

    private fun rows() = runBlocking { AppDatabase.get(app).transactions().listAll() }
    private fun notices() = runBlocking { AppDatabase.get(app).noticeLogs().observe().first() }
    /**
     * All captures share EXPENSE and one rule id, and default to 3250 cents from WECHAT. Tests
     * change only the field under check.
     */
    private fun capture(merchant: String, at: Long, raw: String, source: PaySource = PaySource.WECHAT, ext: String? = null, cents: Long = 3250) =
        ParsedCapture(cents, Direction.EXPENSE, merchant, source, at, raw, "wx-pay-merchant", externalId = ext)
    private fun insert(c: ParsedCapture) = runBlocking { repo.insertParsed(c) }

    @Test
    fun postedNoticeBecomesARowAndEveryInspectedNoticeIsLogged() {
        val service = Robolectric.setupService(PaymentNotificationListener::class.java)
        // Builds a StatusBarNotification posted at t0 and hands it straight to the service's
        // callback.
        fun post(pkg: String, title: String, text: String) = service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0,
            Notification.Builder(app, "pay").setContentTitle(title).setContentText(text).build(), Process.myUserHandle(), null, t0))
        post("com.tencent.mm", "微信支付", "你已向「星巴克」付款32.50元")
        post("com.tencent.mm", "张三", "晚上一起吃饭吗")
        post("com.example.news", "新闻", "今日头条")
        // Work finishes on other threads, so the test waits for two notice logs and one row. The
        // unrelated package's notice leaves no log; only the two chat-app notices are logged.
        awaitMain { notices().size == 2 && rows().size == 1 }
        val row = rows().single()
        // The stored row gets a category derived from the merchant, counts toward totals, and
        // stores its source as the enum name.
        assertEquals(listOf("星巴克", "餐饮", 3250L, "WECHAT", "wx-pay-merchant", "com.tencent.mm", true),
            listOf(row.merchant, row.category, row.amountCents, row.source, row.ruleId, row.sourcePackage, row.includeInTotals))
        // Each logged body is compared by its last line only, paired with the outcome text.
        assertEquals(setOf("晚上一起吃饭吗" to "微信通知不是支付或带金额的银行动账，未记账", "你已向「星巴克」付款32.50元" to "已记账：微信支付支出 32.50 元，规则 wx-pay-merchant"),
            notices().map { it.body.lines().last() to it.outcome }.toSet())
    }

    @Test
    fun bootAndUpdateAskForTheListenerAgain() {
        // Both broadcasts go only to this package, and each should cause one rebind request, which
        // gives the count of 2.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        awaitMain { ShadowNotificationListenerService.getRebindRequestCount() == 2 }
    }

    @Test
    fun theSameNoticeOrOrderTwiceIsSkipped() {
        assertTrue(insert(capture("星巴克", t0, "向星巴克付款32.50元")) is InsertResult.Inserted)
        // Thirty seconds later, same source, and raw text that differs only in spaces: skipped as
        // a repost.
        assertEquals(InsertResult.Skipped, insert(capture("星巴克", t0 + 30_000, "向 星巴克 付款 32.50元")))
        assertTrue(insert(capture("肯德基", t0, "a", PaySource.WECHAT_BILL, ext = "4200001", cents = 100)) is InsertResult.Inserted)
        // The same external id 999 seconds later is still skipped, so id matching does not depend
        // on a time window.
        assertEquals(InsertResult.Skipped, insert(capture("肯德基", t0 + 999_000, "b", PaySource.WECHAT_BILL, ext = "4200001", cents = 100)))
        assertEquals(2, rows().size)
    }

    @Test
    fun nearIdenticalNoticesFromTwoChannelsFormOneSuspectedGroup() {
        val first = insert(capture("星巴克", t0, "微信")) as InsertResult.Inserted
        val second = insert(capture("招商银行", t0 + 60_000, "短信", PaySource.BANK_SMS)) as InsertResult.Inserted
        // A bank SMS one minute after a payment-app capture of the same amount is stored but
        // flagged suspected.
        assertTrue(second.suspected)
        fun flags() = rows().associate { it.id to (it.duplicateStatus to it.includeInTotals) }
        assertEquals(1, rows().map { it.duplicateGroupId }.distinct().size)
        // Both rows join one group. Only the earlier member counts; the later one is parked.
        assertEquals(mapOf(first.id to ("SUSPECTED" to true), second.id to ("SUSPECTED" to false)), flags())
        // Confirming the first row as a duplicate excludes it, so the second becomes the counted
        // member.
        runBlocking { repo.setDuplicateStatus(first.id, DuplicateStatus.CONFIRMED_DUP) }
        assertEquals(mapOf(first.id to ("CONFIRMED_DUP" to false), second.id to ("SUSPECTED" to true)), flags())
        // After the first row is deleted, the second still counts and stays SUSPECTED.
        runBlocking { repo.delete(first.id) }
        assertEquals(mapOf(second.id to ("SUSPECTED" to true)), flags())
    }

    @Test
    fun exportReadBackByTheOwnImportRestoresTheRows() {
        // The raw text's quote, comma and newline exercise CSV escaping across the whole export
        // and import.
        insert(capture("星巴克", t0, "向\"星巴克\"付款, 32.50元\n第二行", ext = "4200001"))
        // Category and note are set by hand, so the round trip must also carry edited fields.
        runBlocking { repo.updateDetails(rows().single().id, 3250, Direction.EXPENSE, "星巴克", "娱乐", "和同事", t0, false) }
        insert(capture("工资", t0 + 1000, "入账", PaySource.BANK_SMS, cents = 800000).copy(direction = Direction.INCOME))
        // Ids and timestamps are zeroed because reimport assigns new ones.
        val before = rows().map { it.copy(id = 0, createdAt = 0, updatedAt = 0) }
        val csv = runBlocking { repo.exportCsv() }
        // Runs on Dispatchers.IO because Room rejects clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
        assertEquals("导入完成：新增 2 笔，跳过 0 笔，疑似重复 0 笔", runBlocking { repo.importBill(BillKind.OWN, csv.toByteArray()) })
        // The reimported rows match the originals except that ruleId becomes own-backup and
        // sourcePackage is null.
        assertEquals(before.map { it.copy(ruleId = "own-backup", sourcePackage = null) }, rows().map { it.copy(id = 0, createdAt = 0, updatedAt = 0) })
    }

    @Test
    fun rememberedMerchantCategoryAppliesToTheNextNotice() {
        insert(capture("星巴克", t0, "一"))
        // remember = true stores the mapping from merchant to category, and the same merchant's
        // capture a day later picks it up.
        runBlocking { repo.updateDetails(rows().single().id, 3250, Direction.EXPENSE, "星巴克", "娱乐", "", t0, remember = true) }
        insert(capture("星巴克", t0 + 86_400_000, "二", cents = 1800))
        assertEquals(listOf("娱乐", "娱乐"), rows().map { it.category })
    }
}
