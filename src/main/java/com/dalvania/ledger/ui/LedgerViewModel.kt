/*
 * Holds the ledger screens' state in one LedgerUiState flow and turns user actions into repository
 * calls and state copies. The selected month drives a flatMapLatest query, and RowsCollector turns
 * its rows into the transaction list and summary; notices go into a separate flow. Editing,
 * import, delete and duplicate marking launch repository work in viewModelScope and report back
 * through the banner field, which consumeBanner clears. Voice entry runs recordAudio and the
 * recognizer side by side over a frame channel. voiceStop coordinates them, and the run ends by
 * opening the editor with a parsed draft.
 */
package com.dalvania.ledger.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvania.core.model.BillKind
import com.dalvania.core.model.Category
import com.dalvania.core.model.CountedEntry
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.MoneyFormat
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.Zones
import com.dalvania.core.voice.VoiceDraft
import com.dalvania.core.voice.VoiceDraftParser
import com.dalvania.ledger.data.LedgerRepository
import com.dalvania.ledger.data.db.NoticeLogEntity
import com.dalvania.ledger.data.db.TransactionEntity
import com.dalvania.ledger.speech.SpeechCredentials
import com.dalvania.ledger.speech.SpeechKeyStore
import com.dalvania.ledger.speech.SpeechRecognizer
import com.dalvania.ledger.speech.SpeechRecognizers
import java.time.YearMonth
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Entity → 列表展示用的 [TxnUi]。 */
internal fun TransactionEntity.toUi() = TxnUi(
    id, amountCents, Direction.valueOf(direction), merchant, category, PaySource.valueOf(source).label,
    paymentMethod, occurredAt, note, rawText, includeInTotals, DuplicateStatus.valueOf(duplicateStatus),
)

/** Entity → Summary 计算入参映射（保留 includeInTotals 与重复状态）。 */
internal fun TransactionEntity.toCounted() = CountedEntry(
    amountCents, Direction.valueOf(direction), category, includeInTotals, DuplicateStatus.valueOf(duplicateStatus),
)

/**
 * Source of truth for the ledger screens. Sections read state and call methods
 * (see [LedgerUiState]).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LedgerViewModel(app: Application) : AndroidViewModel(app) {

    // Internal rather than private so the extension functions in this package, such as
    // emitMonthRows and persistEditor, can reach it.
    internal val repo = LedgerRepository.get(app)

    // Holds only the onboarding flag. It is read once into the initial state and written by
    // finishOnboarding and reopenOnboarding.
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val speechKeys = SpeechKeyStore(app)
    private val recognizer: SpeechRecognizer = SpeechRecognizers.create()
    // voiceUp sets this on the caller's thread while recordAudio's loop reads it on an IO thread,
    // hence atomic. voiceDown resets it to false before each recording.
    internal val voiceStop = AtomicBoolean(false)
    // The running voice recognition. voiceDown ignores new presses while it is active, so only one
    // recording runs at a time.
    private var voiceJob: Job? = null

    // Drives the month query in init, while state.month only mirrors it for the UI, so shiftMonth
    // must write both.
    private val month = MutableStateFlow(YearMonth.now(Zones.SHANGHAI))
    // Internal so RowsCollector, persistEditor and recordAudio can change it. Every change goes
    // through update with copy, so writers on different threads replace only the fields they name.
    internal val _state = MutableStateFlow(
        LedgerUiState(
            onboardingDone = prefs.getBoolean(KEY_ONBOARDING, false),
            month = month.value,
        ),
    )
    val state: StateFlow<LedgerUiState> = _state.asStateFlow()

    internal val _notices = MutableStateFlow<List<NoticeLogEntity>>(emptyList())
    val notices: StateFlow<List<NoticeLogEntity>> = _notices.asStateFlow()

    init {
        viewModelScope.launch {
            // flatMapLatest cancels the previous month's database observation when month changes,
            // so rows from an old month cannot overwrite the new one.
            month.flatMapLatest { m -> flow { emitMonthRows(this, m) } }
                .collect(RowsCollector(this@LedgerViewModel))
        }
        // The listener and battery flags are snapshots taken now; state holds them only until
        // refreshSystemStatus runs again.
        refreshSystemStatus()
        viewModelScope.launch {
            repo.observeNotices().collect(NoticesCollector(this@LedgerViewModel))
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure reading the key store counts as not ready, which makes voiceDown ask for
            // speech setup instead of recording.
            val ready = runCatching { speechKeys.hasKeys() }.getOrDefault(false)
            _state.update { it.copy(speechReady = ready) }
        }
    }

    fun refreshSystemStatus() {
        val app = getApplication<Application>()
        _state.update { it.copy(listenerEnabled = SystemActions.listenerEnabled(app),
            batteryIgnored = SystemActions.batteryIgnored(app)) }
    }

    // ----- onboarding -----
    fun finishOnboarding() {
        // apply writes to disk asynchronously; the state update below is what the UI sees right
        // away.
        prefs.edit().putBoolean(KEY_ONBOARDING, true).apply()
        _state.update { it.copy(onboardingDone = true) }
    }

    fun reopenOnboarding() {
        prefs.edit().putBoolean(KEY_ONBOARDING, false).apply()
        _state.update { it.copy(onboardingDone = false) }
    }

    fun openDiagnostics() = _state.update { it.copy(showDiagnostics = true) }
    fun closeDiagnostics() = _state.update { it.copy(showDiagnostics = false) }

    // ----- month -----
    fun shiftMonth(delta: Long) {
        // Future months are refused. From the current month, shiftMonth(1) returns with no change
        // and shiftMonth(-1) moves back one month; there is no lower bound.
        val currentMonth = YearMonth.now(Zones.SHANGHAI)
        val target = month.value.plusMonths(delta)
        if (target > currentMonth) return
        month.value = target
        _state.update { it.copy(month = target) }
    }

    // ----- filter -----
    fun setFilter(filter: TxnFilter) = _state.update { it.copy(filter = filter) }

    // ----- editor -----
    fun openNew() = _state.update {
        // A blank editor has a null id, which persistEditor treats as an insert, with the MANUAL
        // source and inclusion in totals by default.
        it.copy(
            editor = EditorState(
            id = null, amount = "", direction = Direction.EXPENSE, merchant = "",
            category = Category.OTHER.label, note = "", occurredAt = System.currentTimeMillis(),
            remember = false, sourceLabel = PaySource.MANUAL.label,
            paymentMethod = null, rawText = "", duplicateStatus = DuplicateStatus.NONE,
            includeInTotals = true,
        ),
        confirmDelete = false,
        )
    }

    fun openExisting(id: Long) {
        // Only rows of the currently loaded month can be found; an unknown id leaves the editor as
        // it was.
        val txn = _state.value.transactions.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(
            editor = EditorState(
            id = txn.id,
            amount = MoneyFormat.plain(txn.amountCents),
            direction = txn.direction,
            merchant = txn.merchant,
            category = txn.category,
            note = txn.note,
            occurredAt = txn.occurredAt,
            remember = false,
            sourceLabel = txn.sourceLabel,
            paymentMethod = txn.paymentMethod,
            rawText = txn.rawText,
            duplicateStatus = txn.duplicateStatus,
            includeInTotals = txn.includeInTotals,
        ),
        confirmDelete = false,
        ) }
    }

    // Applies block only while an editor is open. With no editor, let yields null and the state
    // stays without one.
    fun edit(block: (EditorState) -> EditorState) = _state.update { state ->
        state.copy(editor = state.editor?.let(block))
    }

    fun dismissEditor() = _state.update { it.copy(editor = null, confirmDelete = false) }

    fun saveEditor() {
        val editor = _state.value.editor ?: return
        // abs turns a negative parse into a positive amount, so the direction alone decides
        // expense or income. A parsed -1250 cents becomes 1250, while 0 or an unparseable string
        // stops here with a banner.
        val cents = MoneyFormat.parseYuan(editor.amount)?.let { abs(it) }
        if (cents == null || cents <= 0) {
            showBanner("请填写大于 0 的金额")
            return
        }
        // A blank merchant is saved under a placeholder name rather than rejected.
        val merchant = editor.merchant.trim().ifBlank { "未填写商户" }
        // The checks above run synchronously and only the database write is launched;
        // persistEditor closes the editor once it finishes.
        viewModelScope.launch { persistEditor(editor, cents, merchant) }
    }

    fun askDelete() = _state.update { it.copy(confirmDelete = true) }
    fun cancelDelete() = _state.update { it.copy(confirmDelete = false) }

    fun deleteEditing() {
        // Unsaved drafts have a null id, so delete does nothing for them.
        val id = _state.value.editor?.id ?: return
        viewModelScope.launch {
            repo.delete(id)
            _state.update { it.copy(editor = null, confirmDelete = false, banner = "已删除") }
        }
    }

    fun markDuplicate(status: DuplicateStatus) {
        val editor = _state.value.editor ?: return
        val id = editor.id ?: return
        viewModelScope.launch {
            repo.setDuplicateStatus(id, status)
            // Refresh editor flags from the database
            val updated = repo.find(id) ?: return@launch
            _state.update { it.copy(editor = it.editor?.copy(
                duplicateStatus = DuplicateStatus.valueOf(updated.duplicateStatus),
                includeInTotals = updated.includeInTotals,
            )) }
        }
    }

    // ----- imports -----
    fun importBill(kind: BillKind, bytes: ByteArray) {
        viewModelScope.launch {
            // importing stays true until the repository returns or throws. On success the banner
            // shows the repository's own message; any exception shows a fixed hint about the file
            // format.
            _state.update { it.copy(importing = true) }
            val message = runCatching { repo.importBill(kind, bytes) }
                .getOrElse { "没能读这个文件。请确认它是微信或支付宝导出的原始账单。" }
            _state.update { it.copy(importing = false, banner = message) }
        }
    }

    // ----- export -----
    /** Returns the CSV text. */
    suspend fun buildExport(): String = repo.exportCsv()

    // ----- voice -----
    fun voiceDown(micPermitted: Boolean) {
        // The checks run in this order: keys first, then microphone permission. Each sets a prompt
        // flag instead of recording.
        if (!_state.value.speechReady) {
            _state.update { it.copy(askSpeechSetup = true) }
            return
        }
        if (!micPermitted) {
            _state.update { it.copy(askMicPermission = true) }
            return
        }
        if (voiceJob?.isActive == true) return
        voiceStop.set(false)
        _state.update { it.copy(voice = VoiceUi.Listening("")) }
        voiceJob = viewModelScope.launch(Dispatchers.IO) {
            // Unlimited capacity means recordAudio's send never suspends, so the microphone keeps
            // being read even while the recognizer lags.
            val frames = Channel<ByteArray>(Channel.UNLIMITED)
            // Records microphone frames until voiceUp() sets voiceStop
            val record = launch { recordAudio(frames) }
            try {
                val credentials = checkNotNull(speechKeys.load()) { "还没有填写讯飞密钥" }
                // Partial text replaces the Listening text only while the state is still
                // Listening. Once voiceUp switches to Recognizing, later partials are dropped.
                val text = recognizer.recognize(credentials, frames) { partial ->
                    _state.update { current ->
                        if (current.voice is VoiceUi.Listening) current.copy(voice = VoiceUi.Listening(partial)) else current
                    }
                }.trim()
                // Waits for recordAudio to finish, which also stops and releases the recorder,
                // before the draft is parsed and opened.
                record.join()
                if (text.isBlank()) {
                    _state.update { it.copy(banner = "没听清，请按住再说一次。", voice = null) }
                    return@launch
                }
                // The repository's merchant-to-category user rules are passed in, so the parsed
                // draft can take a category from them.
                val draft = VoiceDraftParser.parse(text, userRules = repo.merchantCategoryRules())
                // openVoiceDraft also sets voice to null, which ends the listening UI.
                openVoiceDraft(draft)
                // A draft with no amount still opens, with an empty amount field and a banner
                // asking for one.
                if (draft.amountCents == null) _state.update { it.copy(banner = "没听出金额，请填一下再保存。") }
            } catch (e: Exception) {
                // A timeout gets its own hint about network, keys and clock. Other errors,
                // including missing keys from checkNotNull, show their message or a generic
                // failure.
                val message = if (e is TimeoutCancellationException) "讯飞没有在时间内返回。请检查网络、密钥，以及手机时间是否准确。" else e.message ?: "识别失败"
                _state.update { it.copy(banner = message, voice = null) }
            }
        }
    }

    fun voiceUp() {
        // Ends recordAudio's loop, whose finally block closes the frame channel so the recognizer
        // can finish.
        voiceStop.set(true)
        // Keeps the last partial text while showing the recognizing state; any other voice state
        // is left as is.
        _state.update { s ->
            when (val voice = s.voice) {
                is VoiceUi.Listening -> s.copy(voice = VoiceUi.Recognizing(voice.partial))
                else -> s
            }
        }
    }

    fun dismissSpeechPrompts() = _state.update { it.copy(askSpeechSetup = false, askMicPermission = false) }
    fun openSpeechSettingsFromPrompt() = _state.update { it.copy(askSpeechSetup = false, openSpeechSettings = true) }
    fun consumeOpenSpeechSettings() = _state.update { it.copy(openSpeechSettings = false) }
    // Returns null both when nothing is stored and when loading from the store throws.
    suspend fun loadSpeechKeys(): SpeechCredentials? = withContext(Dispatchers.IO) { runCatching { speechKeys.load() }.getOrNull() }
    fun saveSpeechKeys(appId: String, apiKey: String, apiSecret: String) {
        val value = SpeechCredentials(
            appId = appId.trim(),
            apiKey = apiKey.trim(),
            apiSecret = apiSecret.trim(),
        )
        viewModelScope.launch(Dispatchers.IO) {
            // On failure the banner reports it, the function returns, and speechReady stays
            // unchanged.
            runCatching { speechKeys.save(value) }
                .onFailure {
                    _state.update { state -> state.copy(banner = "这台手机没法安全保存密钥") }
                    return@launch
                }
            // speechReady follows the completeness of what was saved. Saving incomplete fields
            // turns voice entry off, and the banner reports the keys as cleared.
            _state.update {
                it.copy(
                    speechReady = value.complete(),
                    banner = if (value.complete()) "密钥已保存在这台手机里" else "已清除讯飞密钥",
                )
            }
        }
    }

    fun testSpeechKeys(appId: String, apiKey: String, apiSecret: String) {
        val value = SpeechCredentials(
            appId = appId.trim(),
            apiKey = apiKey.trim(),
            apiSecret = apiSecret.trim(),
        )
        // All three trimmed fields are required before anything is saved or tested.
        if (!value.complete()) {
            showBanner("请把 APPID、APIKey、APISecret 都填上")
            return
        }
        _state.update { it.copy(speechTesting = true, speechTestMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            val message = runCatching {
                // The keys are saved before the connection test, so they stay stored even when the
                // test fails.
                speechKeys.save(value)
                recognizer.testConnection(value)
                "连上了。密钥可用，语音听写已开通。"
            }.getOrElse { it.message ?: "没有连上讯飞" }
            // Readiness is read again from the store rather than taken from the test result.
            val ready = runCatching { speechKeys.hasKeys() }.getOrDefault(false)
            _state.update { it.copy(speechTesting = false, speechReady = ready, speechTestMessage = message) }
        }
    }

    // Builds an insert draft with the VOICE source label, which persistEditor maps to the voice
    // rule id. A null amount becomes an empty field.
    private fun openVoiceDraft(draft: VoiceDraft) {
        _state.update {
            it.copy(editor = EditorState(
                id = null,
                amount = draft.amountCents?.let(MoneyFormat::plain) ?: "",
                direction = draft.direction,
                merchant = draft.merchant,
                category = draft.category,
                note = draft.note,
                occurredAt = draft.occurredAt,
                remember = false,
                sourceLabel = PaySource.VOICE.label,
                paymentMethod = null,
                rawText = draft.rawText,
                duplicateStatus = DuplicateStatus.NONE,
                includeInTotals = true,
            ), confirmDelete = false, voice = null)
        }
    }

    // ----- banner -----
    fun showBanner(message: String) = _state.update { it.copy(banner = message) }
    fun consumeBanner() = _state.update { it.copy(banner = null) }

    companion object {
        private const val PREFS = "ledger_prefs"
        private const val KEY_ONBOARDING = "onboarding_done"

        /**
         * Returns a LedgerViewModel whatever modelClass asks for; the unchecked cast lets it meet
         * the generic signature.
         */
        fun factory(app: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = LedgerViewModel(app) as T
            }
    }
}
