package com.dalvania.ledger.speech

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.dalvania.core.model.Zones
import com.dalvania.ledger.awaitMain
import com.dalvania.ledger.resetSingletons
import com.dalvania.ledger.ui.LedgerViewModel
import com.dalvania.ledger.ui.VoiceUi
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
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
import org.robolectric.shadows.ShadowAudioRecord
import stubs.AndroidKeyStoreStandIn
import stubs.DictationStandIn

/** Speech keys and voice entry through the model, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * lateinit, so tearDown can tell whether setUp got as far as starting the service.
     */
    private lateinit var service: DictationStandIn

    @Before
    fun setUp() {
        resetSingletons()
        // Installed before any model is built, so key storage has a key store to use under
        // Robolectric.
        AndroidKeyStoreStandIn.install()
        service = DictationStandIn(APP_ID, API_KEY, API_SECRET).start()
        // The microphone at its real pace: 1280 silent bytes every 40 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Returning the full requested size reports a complete read. The sleep stops a voice
            // session from finishing faster than live speech would.
            override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(40)
                return size
            }
        })
    }

    @After
    fun tearDown() {
        // The guard covers a setUp that failed before the service was assigned.
        if (::service.isInitialized) service.close()
        ShadowAudioRecord.clearSource()
        resetSingletons()
    }

    /** A model whose keys were saved by an earlier one. */
    private fun modelWithKeys(): LedgerViewModel {
        val first = LedgerViewModel(app)
        first.saveSpeechKeys(APP_ID, API_KEY, API_SECRET)
        // A banner appearing is the signal that the save has finished.
        awaitMain { first.state.value.banner != null }
        assertEquals("密钥已保存在这台手机里", first.state.value.banner)
        // The new model reads readiness from the store (the first one's own start-up read may land after the save).
        return LedgerViewModel(app).also { m -> awaitMain { m.state.value.speechReady } }
    }

    private fun LedgerViewModel.testKeys(appId: String, apiKey: String, apiSecret: String): String? {
        testSpeechKeys(appId, apiKey, apiSecret)
        // A key test waits for a reply from the service, hence the longer 20-second timeout. The
        // message is read once speechTesting clears.
        awaitMain(20_000) { !state.value.speechTesting }
        return state.value.speechTestMessage
    }

    @Test
    fun savedKeysComeBackInANewModelAndAreNotStoredInPlainText() {
        val model = modelWithKeys()
        // The credentials load back unchanged in a model that never held them in memory.
        assertEquals(SpeechCredentials(APP_ID, API_KEY, API_SECRET), runBlocking { model.loadSpeechKeys() })
        val file = File(app.dataDir, "shared_prefs/speech_keys.xml")
        // Waits until the preferences file exists with at least five string entries. Then it
        // checks that none of the three key values appears in it verbatim.
        awaitMain { file.exists() && Regex("<string name=").findAll(file.readText()).count() >= 5 }
        val xml = file.readText()
        for (plain in listOf(APP_ID, API_KEY, API_SECRET)) assertFalse("$plain in $xml", xml.contains(plain))
    }

    @Test
    fun testingKeysAsksTheService() {
        val model = LedgerViewModel(app)
        // Success also marks speech as ready, and the test session sent exactly 1280 audio bytes.
        assertEquals("连上了。密钥可用，语音听写已开通。", model.testKeys(APP_ID, API_KEY, API_SECRET))
        assertTrue(model.state.value.speechReady)
        assertEquals(1280, service.audioBytes.get())
        // A wrong secret gives the same message that explainSpeechError produces for 401.
        assertEquals(explainSpeechError(401, ""), model.testKeys(APP_ID, API_KEY, "not-the-secret"))
        // A wrong app id gives the message that explainSpeechError produces for 10105.
        assertEquals(explainSpeechError(10105, ""), model.testKeys("0badf00d", API_KEY, API_SECRET))
    }

    @Test
    fun incompleteKeysAreRefused() {
        val model = LedgerViewModel(app)
        // A blank key is refused before any connection is made: a banner is set and speechTesting
        // never turns on.
        model.testSpeechKeys(APP_ID, " ", API_SECRET)
        assertEquals("请把 APPID、APIKey、APISecret 都填上", model.state.value.banner)
        assertFalse(model.state.value.speechTesting)
    }

    @Test
    fun voiceAsksForKeysThenForTheMicrophone() {
        val bare = LedgerViewModel(app)
        // Without saved keys, the voice button asks for speech setup first, even when the
        // microphone is permitted.
        bare.voiceDown(micPermitted = true)
        assertTrue(bare.state.value.askSpeechSetup)
        val model = modelWithKeys()
        // With keys saved but no microphone permission, the model asks for the permission and not
        // for setup.
        model.voiceDown(micPermitted = false)
        assertTrue(model.state.value.askMicPermission)
        assertFalse(model.state.value.askSpeechSetup)
    }

    @Test
    fun spokenEntryOpensADraftThatSavesARow() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        service.phrase = "昨天午饭花了三十五块"
        val model = modelWithKeys()
        val mic = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        model.voiceDown(mic)
        // The service's first piece shows while the user still speaks.
        awaitMain { model.state.value.voice?.partial.orEmpty().isNotEmpty() }
        // The partial text shown so far must be a prefix of the full phrase.
        assertTrue(service.phrase.startsWith(model.state.value.voice!!.partial))
        // Releasing the button ends recording, and the final text opens as an editor draft.
        model.voiceUp()
        awaitMain(20_000) { model.state.value.editor != null }
        val draft = model.state.value.editor!!
        val yesterday = LocalDate.now(Zones.SHANGHAI).minusDays(1)
        // 三十五块 became 35.00, 午饭 chose the category, and 昨天 moved the date one day back.
        assertEquals("35.00", draft.amount)
        assertEquals("餐饮", draft.category)
        assertEquals("语音记账", draft.sourceLabel)
        assertEquals(yesterday, Instant.ofEpochMilli(draft.occurredAt).atZone(Zones.SHANGHAI).toLocalDate())
        assertTrue(service.audioBytes.get() > 0)

        model.saveEditor()
        // Yesterday may fall in the previous month, and then the shown month must move back before
        // the new row can appear.
        if (YearMonth.from(yesterday) != model.state.value.month) model.shiftMonth(-1)
        awaitMain { model.state.value.transactions.isNotEmpty() }
        val row = model.state.value.transactions.single()
        assertEquals(3500L, row.amountCents)
        assertEquals("餐饮", row.category)
        assertEquals("语音记账", row.sourceLabel)
        // Saving the draft also clears the voice state.
        assertEquals(null, model.state.value.voice)
    }

    private companion object {
        const val APP_ID = "5e1f0c7a"
        const val API_KEY = "9c43d90c492b678cf45c20e506997c1a"
        const val API_SECRET = "YzO2ZkAdMKAzVcHgPSMePjYcNmapTGA9"
    }
}
