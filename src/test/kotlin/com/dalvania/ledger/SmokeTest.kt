package com.dalvania.ledger

import androidx.test.core.app.ApplicationProvider
import com.dalvania.ledger.ui.LedgerViewModel
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Before @After fun reset() = resetSingletons()
    @Test fun starts() { Robolectric.buildActivity(MainActivity::class.java).setup() }
    @Test fun model() {
        val m = LedgerViewModel(ApplicationProvider.getApplicationContext())
        m.openNew(); m.edit { it.copy(amount = "12.5") }; m.saveEditor()
        awaitMain { m.state.value.transactions.size == 1 }
    }
    @Test fun model2() {
        val m = LedgerViewModel(ApplicationProvider.getApplicationContext())
        m.openNew(); m.edit { it.copy(amount = "12.5") }; m.saveEditor()
        awaitMain { m.state.value.transactions.size == 1 }
    }
}
