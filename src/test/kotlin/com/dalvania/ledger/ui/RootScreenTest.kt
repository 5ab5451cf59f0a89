/*
 * Drives the whole app through MainActivity with Compose UI tests: onboarding, adding a row in the
 * editor dialog, the income filter and the diagnostics screen. The empty compose rule attaches to
 * whatever activity the scenario launches in setUp. Small helpers poll the semantics tree for text
 * (shows, waitFor) and scroll the one scrollable list to a node before acting on it. Rows and
 * notices are written into the repository before enterLedger, so the ledger screen shows them on
 * arrival.
 */
package com.dalvania.ledger.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvania.core.model.Direction
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.TimeFormat
import com.dalvania.core.model.Zones
import com.dalvania.ledger.MainActivity
import com.dalvania.ledger.data.LedgerRepository
import com.dalvania.ledger.resetSingletons
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The activity is launched in [setUp], after [resetSingletons]: a rule-launched activity would
 * start before @Before and keep the repository that the reset closes. The screen keeps
 * Robolectric's default size (a size qualifier freezes dialogs with text fields, robolectric#8460),
 * so the list is scrolled to its rows.
 */
@RunWith(AndroidJUnit4::class)
class RootScreenTest {
    /**
     * An empty rule launches nothing itself; it works with the activity ActivityScenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each call reaches the repository created after the latest reset.
     */
    private val repo get() = LedgerRepository.get(ApplicationProvider.getApplicationContext())

    @Before fun setUp() {
        resetSingletons()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun tearDown() {
        scenario.close()
        resetSingletons()
    }

    /**
     * Fetching the node list yields an empty list when nothing matches, where assertExists would
     * throw, so this can serve as a yes-or-no check.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }
    /**
     * onNode requires exactly one node with a scroll-to-index action. It scrolls that list until a
     * node matching the matcher is composed, then returns an interaction for that node.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher).let { compose.onNode(matcher) }

    private fun enterLedger() {
        // Scrolled into view first, since at the default screen size the button can sit below the
        // fold.
        compose.onNodeWithText("开始记账").performScrollTo().performClick()
        // The current month's title appearing (Shanghai zone) marks arrival on the ledger screen.
        waitFor(TimeFormat.monthTitle(YearMonth.now(Zones.SHANGHAI)))
    }

    @Test fun onboardingComesFirstAndLeadsToTheLedger() {
        compose.onNodeWithText("读取通知").assertExists()
        compose.onNodeWithText("不受省电限制").assertExists()
        enterLedger()
        check(!shows("开始记账"))
    }

    @Test fun aRowAddedInTheEditorShowsUnderItsDayAndCountsInTheTotals() {
        enterLedger()
        check(!shows("12.50"))
        compose.onNodeWithContentDescription("记一笔").performClick()
        compose.onNode(hasSetTextAction() and hasText("金额")).performTextInput("12.50")
        compose.onNode(hasSetTextAction() and hasText("商户")).performTextInput("楼下面馆")
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        // Excludes text fields, because the amount field itself still holds "12.50"; only a row
        // outside the editor counts.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("12.50") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // An expense row shows a minus sign, so 12.50 appears as "-12.50" next to the merchant.
        val row = scrollTo(hasText("楼下面馆") and hasText("-12.50")).fetchSemanticsNode()
        val heading = compose.onNodeWithText(TimeFormat.dayHeading(LocalDate.now(Zones.SHANGHAI))).fetchSemanticsNode()
        // The heading ending above the row's top places the row under today's day heading.
        check(heading.boundsInRoot.bottom <= row.boundsInRoot.top)
    }

    @Test fun theIncomeFilterHidesAnExpense() {
        runBlocking {
            repo.insertParsed(
                ParsedCapture(880, Direction.EXPENSE, "街角咖啡", PaySource.WECHAT, System.currentTimeMillis(), "", "manual"),
            )
        }
        enterLedger()
        // 880 cents is shown as "8.80".
        waitFor("8.80")
        scrollTo(hasText("街角咖啡"))
        // Requiring a click action picks the filter chip rather than some other text reading 收入.
        scrollTo(hasText("收入") and hasClickAction()).performClick()
        // The empty-list message shows that the income filter left no rows.
        waitFor("这里还没有记录")
        check(!shows("街角咖啡"))
        scrollTo(hasText("全部") and hasClickAction()).performClick()
        scrollTo(hasText("街角咖啡"))
    }

    @Test fun diagnosticsListsALoggedNotice() {
        runBlocking { repo.logNotice(System.currentTimeMillis(), "com.tencent.mm", "微信支付", "付款 ¥3.00", "没有找到金额") }
        enterLedger()
        scrollTo(hasText("通知诊断")).performClick()
        waitFor("微信支付")
        compose.onNodeWithText("没有找到金额").assertExists()
        // Substring match, since the package name appears inside a longer line.
        compose.onNodeWithText("com.tencent.mm", substring = true).assertExists()
    }
}
