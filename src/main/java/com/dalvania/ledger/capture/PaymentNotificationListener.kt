/*
 * Takes notifications posted by other apps and flattens their title and text fields into a
 * CapturedNotice. It drops blank notices and those that Channels.shouldInspect rejects. It handles
 * each remaining notice on an IO coroutine scope, where NotificationParser.diagnose yields a
 * reason and an optional capture. The dump and reason are logged through LedgerRepository first,
 * and only a non-null capture is inserted as an entry. The scope is cancelled in onDestroy.
 */
package com.dalvania.ledger.capture

import android.app.Notification
import android.app.Person
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.dalvania.core.parse.Channels
import com.dalvania.core.parse.NotificationParser
import com.dalvania.ledger.data.LedgerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 后台接收通知的入口。
 *
 * 筛出可能与付款有关的通知，先把原文和诊断原因记下来；解析出付款的，再交给
 * LedgerRepository 入账。
 */
class PaymentNotificationListener : NotificationListenerService() {

    /**
     * SupervisorJob stops one failed job from cancelling the scope or the jobs of other
     * notifications, and all work runs on Dispatchers.IO rather than the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val notification = sbn.notification ?: return
        val pkg = sbn.packageName ?: return
        // Skips notifications posted by this app itself.
        if (pkg == packageName) return

        val captured = readText(notification, sbn)
        // A notice with neither title nor body is dropped before filtering or logging.
        if (captured.title.isBlank() && captured.text.isBlank()) return
        if (!Channels.shouldInspect(pkg, captured.title, captured.text)) return

        // postTime is read outside the coroutine and serves as both the parse time and the log
        // time.
        val postedAt = sbn.postTime
        scope.launch {
            // 任何一步出错都只记日志，不让异常逃出协程。
            try {
                val diagnosis = NotificationParser.diagnose(
                    packageName = pkg,
                    title = captured.title,
                    text = captured.text,
                    postedAt = postedAt,
                )
                val repo = LedgerRepository.get(this@PaymentNotificationListener)
                // 每条受检通知都先记下原文和诊断原因。
                repo.logNotice(
                    postedAtMillis = postedAt,
                    packageName = pkg,
                    title = captured.title,
                    dump = captured.dump,
                    reason = diagnosis.reason,
                )
                // With no capture, the notice exists only in the notice log.
                val capture = diagnosis.capture ?: return@launch
                repo.insertParsed(capture)
                Log.i(TAG, "记下 ${capture.source.label} ${capture.merchant} ${capture.amountCents}")
            } catch (e: Throwable) {
                Log.w(TAG, "这条通知没有记下来", e)
            }
        }
    }

    override fun onDestroy() {
        // Cancels jobs still running on the scope, so no new repository writes start from them.
        scope.cancel()
        super.onDestroy()
    }

    private fun readText(notification: Notification, sbn: StatusBarNotification): CapturedNotice {
        val extras = notification.extras
        // The title falls back from EXTRA_TITLE to EXTRA_TITLE_BIG to the ticker text, and is
        // empty if all three are missing.
        val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            ?: extras?.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString()
            ?: notification.tickerText?.toString().orEmpty()
        val lines = mutableListOf<String>()

        // Keeps a trimmed value unless it is blank or already kept, so the same sentence in
        // EXTRA_TEXT and EXTRA_BIG_TEXT appears once, in first-seen order.
        fun add(value: String?) {
            if (!value.isNullOrBlank()) {
                val trimmed = value.trim()
                if (trimmed.isNotEmpty() && trimmed !in lines) lines.add(trimmed)
            }
        }

        if (extras != null) {
            add(extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString())
            extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { add(it?.toString()) }
            messagingLines(extras).forEach(::add)
        }
        // The ticker comes last, so it only adds a line if its text differs from every line
        // already kept.
        add(notification.tickerText?.toString())

        // 诊断摘要：包名、是否分组摘要、标题和各行正文。
        val grouped = (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
        val dump = buildString {
            append("包名=").append(sbn.packageName)
            if (grouped) append("\n分组摘要=是")
            append("\n标题=").append(title)
            lines.forEach { append("\n").append(it) }
        }
        // The dump is cut to its first 4,000 characters, while title and text are never shortened.
        return CapturedNotice(
            title = title,
            text = lines.joinToString("\n"),
            // 封顶 4000 字符。
            dump = dump.take(4_000),
        )
    }

    /**
     * 群消息通知的正文放在 [Notification.EXTRA_MESSAGES] 里，而非 [Notification.EXTRA_TEXT]。
     */
    private fun messagingLines(extras: Bundle): List<String> {
        // Current messages are read before historic ones, so their lines come first.
        val messageKeys = listOf(Notification.EXTRA_MESSAGES, Notification.EXTRA_HISTORIC_MESSAGES)
        return buildList {
            for (key in messageKeys) {
                val parcelables = extras.getParcelableArray(key) ?: continue
                for (parcelable in parcelables) {
                    // Non-Bundle entries and blank bodies are skipped, and sender "Shop" with text
                    // "paid 5" becomes "Shop: paid 5".
                    val bundle = parcelable as? Bundle ?: continue
                    val sender = messageSender(bundle)
                    val body = bundle.getCharSequence("text")?.toString()?.trim().orEmpty()
                    if (body.isEmpty()) continue
                    add(if (sender.isBlank()) body else "$sender: $body")
                }
            }
        }
    }

    /**
     * An empty result makes messagingLines keep the body without a sender prefix.
     */
    private fun messageSender(bundle: Bundle): String {
        // 先取字符串形式的发送人，取不到再在 API 28 及以上读 Person。
        bundle.getCharSequence("sender")?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val person = bundle.getParcelable<Person>("sender_person")
            return person?.name?.toString()?.takeIf { it.isNotBlank() }.orEmpty()
        }
        return ""
    }

    companion object {
        private const val TAG = "ChengZhang"
    }
}
