/*
 * Reads the microphone in a loop and feeds PCM chunks into the recognizer's channel until voiceUp
 * sets voiceStop or the time cap is reached. The finally block always closes the channel, which
 * tells the recognizer the audio has ended, and then stops and releases the recorder.
 */
package com.dalvania.ledger.ui

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update

/** 录音并把 16-bit mono PCM 分片发到 [frames]；[voiceStop] 置位或满 55 秒即收尾，出错时把错误写进 banner。 */
internal suspend fun LedgerViewModel.recordAudio(frames: Channel<ByteArray>) {
    var rec: AudioRecord? = null
    try {
        val sampleRate = 16000
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val channel = AudioFormat.CHANNEL_IN_MONO
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
        rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding,
            maxOf(minBuf, 10240),
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) error("麦克风打不开")
        rec.startRecording()
        val buf = ByteArray(1280) // 40ms 一片（640 样本 = 1280 字节）
        val started = System.currentTimeMillis()
        // The stop flag is checked only between reads, so stopping can lag by one read.
        while (!voiceStop.get() && System.currentTimeMillis() - started < 55_000L) {
            val n = rec.read(buf, 0, buf.size)
            // buf is reused, so each chunk is copied and trimmed to the bytes actually read.
            if (n > 0) frames.send(buf.copyOf(n))
        }
    } catch (e: Exception) {
        _state.update { it.copy(banner = e.message ?: "录音失败", voice = null) }
    } finally {
        // The channel is closed first, so the recognizer can finish even when the recorder failed
        // to start.
        frames.close()
        runCatching { rec?.stop() }
        runCatching { rec?.release() }
    }
}
