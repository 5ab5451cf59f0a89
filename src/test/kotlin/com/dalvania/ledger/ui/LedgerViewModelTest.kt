/*
 * Tests LedgerViewModel under Robolectric against the real LedgerRepository, driving it only
 * through its public calls (openNew/openExisting, edit, saveEditor, markDuplicate, shiftMonth,
 * importBill, exportBill) and reading results from state and notices. Saves and repository writes
 * finish on their own schedule, so each check after such a call goes through awaitMain with a
 * condition rather than asserting at once. Shared singletons are reset around every test, so a
 * fresh view model sees only the rows, settings and notices that test wrote itself.
 */
package com.dalvania.ledger.ui

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dalvania.core.model.BillKind
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.ledger.awaitMain
import com.dalvania.ledger.capture.PaymentNotificationListener
import com.dalvania.ledger.data.LedgerRepository
import com.dalvania.ledger.resetSingletons
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LedgerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, not a stored value, so each access fetches the repository that exists after the
     * latest reset.
     */
    private val repo get() = LedgerRepository.get(app)

    /**
     * Runs both before and after every test so that no repository, preference or row carries over
     * from one test into the next.
     */
    @Before @After fun reset() = resetSingletons()

    private fun LedgerViewModel.add(amount: String, merchant: String = "星巴克") {
        // The count is taken before saving because the save lands asynchronously; waiting for
        // exactly one more row shows that this save, and no earlier one, has arrived.
        val count = state.value.transactions.size
        openNew(); edit { it.copy(amount = amount, merchant = merchant) }; saveEditor()
        awaitMain { state.value.transactions.size == count + 1 }
    }

    @Test
    fun onboardingShowsSystemStatusAndItsEndSurvivesANewModel() {
        // Listing the listener's flattened component in the secure setting is what makes the fresh
        // view model report listenerEnabled as true.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, PaymentNotificationListener::class.java).flattenToString())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val m = LedgerViewModel(app)
        // Order is onboardingDone, listenerEnabled, batteryIgnored: a new install has not finished
        // onboarding even though both system permissions are already granted.
        assertEquals(listOf(false, true, true), m.state.value.let { listOf(it.onboardingDone, it.listenerEnabled, it.batteryIgnored) })
        m.finishOnboarding()
        // A second view model reads the flag back, which shows finishOnboarding persists it rather
        // than only changing m's in-memory state.
        assertTrue(LedgerViewModel(app).state.value.onboardingDone)
        m.reopenOnboarding()
        assertFalse(LedgerViewModel(app).state.value.onboardingDone)
    }

    @Test
    fun handEntryNeedsAnAmountAndGetsAPlaceholderMerchant() {
        val m = LedgerViewModel(app)
        m.openNew(); m.edit { it.copy(amount = "0") }; m.saveEditor()
        assertEquals("请填写大于 0 的金额", m.state.value.banner)
        // Clears the rejection banner so the later wait can tell the success banner apart from it.
        m.consumeBanner()
        // Worked case: amount "-12.5" with direction INCOME is stored as 1250 cents (sign
        // dropped), and the blank merchant becomes the placeholder shown below.
        m.edit { it.copy(amount = "-12.5", merchant = " ", category = "交通", direction = Direction.INCOME) }; m.saveEditor()
        awaitMain { m.state.value.transactions.isNotEmpty() && m.state.value.banner != null }
        val row = m.state.value.transactions.single()
        assertEquals(listOf(1250L, "未填写商户", "交通", Direction.INCOME, "手动记账"), listOf(row.amountCents, row.merchant, row.category, row.direction, row.sourceLabel))
        assertEquals("已保存" to 1250L, m.state.value.banner to m.state.value.summary.incomeCents)
    }

    @Test
    fun anEditWithRememberTeachesTheMerchantsCategory() {
        val m = LedgerViewModel(app)
        m.add("20")
        m.openExisting(m.state.value.transactions.single().id)
        m.edit { it.copy(category = "娱乐", amount = "25", remember = true) }; m.saveEditor()
        awaitMain { m.state.value.transactions.single().category == "娱乐" }
        assertEquals(2500L, m.state.value.transactions.single().amountCents)
        // The learned rule is checked on its own with a wait, because the row can update before
        // the merchant-to-category rule is written.
        awaitMain { runBlocking { repo.merchantCategoryRules() } == mapOf("星巴克" to "娱乐") }
    }

    @Test
    fun settlingASuspectedPairMovesTheTotals() {
        // Two minutes back, so both captures, the second one a minute after the first, still lie
        // before the present.
        val now = System.currentTimeMillis() - 120_000
        runBlocking {
            repo.insertParsed(ParsedCapture(3250, Direction.EXPENSE, "星巴克", PaySource.WECHAT, now, "微信", "wx-pay-merchant"))
            repo.insertParsed(ParsedCapture(3250, Direction.EXPENSE, "招商银行", PaySource.BANK_SMS, now + 60_000, "短信", "bank-expense"))
        }
        val m = LedgerViewModel(app)
        awaitMain { m.state.value.transactions.size == 2 }
        // Worked numbers: both captures are 3250 cents, but one is parked as a suspected
        // duplicate, so expense shows 3250 rather than 6500, with one parked.
        assertEquals(3250L to 1, m.state.value.summary.let { it.expenseCents to it.parkedDuplicates })
        // Destructuring relies on the list running newest first; the later bank capture is the
        // parked one.
        val (later, earlier) = m.state.value.transactions
        m.openExisting(later.id); m.markDuplicate(DuplicateStatus.CONFIRMED_KEEP)
        // Keeping the parked row puts it back into totals: 3250 + 3250 = 6500.
        awaitMain { m.state.value.summary.expenseCents == 6500L && m.state.value.editor!!.duplicateStatus == DuplicateStatus.CONFIRMED_KEEP }
        assertTrue(m.state.value.editor!!.includeInTotals)
        m.openExisting(earlier.id); m.markDuplicate(DuplicateStatus.CONFIRMED_DUP)
        // Marking the earlier row a confirmed duplicate drops it again, back to 3250, and leaves
        // nothing parked.
        awaitMain { m.state.value.summary.expenseCents == 3250L }
        assertEquals(0, m.state.value.summary.parkedDuplicates)
    }

    @Test
    fun deleteOnlyAfterConfirming() {
        val m = LedgerViewModel(app)
        m.add("9")
        m.openExisting(m.state.value.transactions.single().id)
        m.askDelete(); assertTrue(m.state.value.confirmDelete)
        m.cancelDelete(); assertFalse(m.state.value.confirmDelete)
        m.askDelete(); m.deleteEditing()
        awaitMain { m.state.value.transactions.isEmpty() && m.state.value.banner == "已删除" }
    }

    @Test
    fun monthsMoveBackButNotPastTheCurrentOne() {
        val m = LedgerViewModel(app)
        m.add("9")
        val current = m.state.value.month
        // Moving forward from the current month is refused, so the month stays unchanged.
        m.shiftMonth(1)
        assertEquals(current, m.state.value.month)
        m.shiftMonth(-1)
        // The only row is in the current month, so the previous month shows an empty list.
        awaitMain { m.state.value.transactions.isEmpty() }
        assertEquals(current.minusMonths(1), m.state.value.month)
        m.shiftMonth(1)
        awaitMain { m.state.value.transactions.size == 1 }
    }

    @Test
    fun importAndExportReportInTheBanner() {
        val m = LedgerViewModel(app)
        val today = java.time.LocalDate.now(com.dalvania.core.model.Zones.SHANGHAI)
        // Header plus one row dated today in the Shanghai zone, so the imported row lands in the
        // month on screen.
        val csv = "交易时间,交易类型,交易对方,商品,收/支,金额(元),支付方式,当前状态,交易单号\n$today 08:00:00,商户消费,瑞幸,拿铁,支出,¥9.90,零钱,支付成功,42001\n"
        m.importBill(BillKind.WECHAT, csv.toByteArray())
        awaitMain { m.state.value.banner != null && !m.state.value.importing }
        assertEquals("导入完成：新增 1 笔，跳过 0 笔，疑似重复 0 笔", m.state.value.banner)
        // Bytes with no recognised header produce an error banner instead of an import.
        m.importBill(BillKind.WECHAT, "hello".toByteArray())
        awaitMain { m.state.value.banner!!.startsWith("没有找到微信账单的表头") }
        val uri = Uri.parse("content://documents/backup.csv")
        val out = ByteArrayOutputStream()
        // The shadow content resolver hands exportBill this buffer for the uri, so the written CSV
        // can be read back.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        runBlocking { exportBill(m, app, uri) }
        assertEquals("备份已保存", m.state.value.banner)
        assertTrue(out.toString(Charsets.UTF_8).lines()[1].contains("\"瑞幸\",\"餐饮\",\"微信账单\",\"零钱\",\"拿铁 商户消费\",\"无\",\"42001\""))
    }

    @Test
    fun diagnosticsListNewestFirst() {
        runBlocking {
            repo.logNotice(1_000, "com.tencent.mm", "旧", "包名=com.tencent.mm", "未记账")
            repo.logNotice(2_000, "com.eg.android.AlipayGphone", "新", "包名=com.eg.android.AlipayGphone", "已记账")
        }
        val m = LedgerViewModel(app)
        awaitMain { m.notices.value.size == 2 }
        // The notice logged at 2000 comes before the one logged at 1000.
        assertEquals(listOf("新", "旧"), m.notices.value.map { it.title })
    }
}
