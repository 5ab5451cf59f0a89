/*
 * Builds the signed WebSocket URL for the dictation service. One RFC 1123 date feeds both an
 * HMAC-SHA256 signature over host, date and request line, and the URL query, so the server can
 * recompute the same signature from the query.
 */
package com.dalvania.core.voice

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 讯飞听写 WebSocket 鉴权（RFC 1123 日期 + hmac-sha256 签名）。
 *
 * `authorization-origin` 使用 hmac-sha256，签名头为 host date request-line，
 * 签名只覆盖 host、date 与请求行。
 */
internal object IflytekAuth {
    const val HOST = "iat-api.xfyun.cn"
    const val PATH = "/v2/iat"

    /**
     * US locale and UTC keep day and month names in English and the zone as GMT, whatever the
     * device settings are.
     */
    private val formatter = DateTimeFormatter
        .RFC_1123_DATE_TIME
        .withLocale(Locale.US)
        .withZone(ZoneOffset.UTC)

    fun rfc1123(instant: Instant = Instant.now()): String = formatter.format(instant)

    fun signature(apiSecret: String, date: String, host: String = HOST, path: String = PATH): String {
        // The three lines are joined by newlines in the same order as the headers field that
        // websocketUrl declares.
        val signingOrigin = "host: $host\ndate: $date\nGET $path HTTP/1.1"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(signingOrigin.toByteArray()))
    }

    fun websocketUrl(apiKey: String, apiSecret: String, date: String = rfc1123()): String {
        val sig = signature(apiSecret, date)
        val authOrigin = "api_key=\"$apiKey\", algorithm=\"hmac-sha256\", " +
            "headers=\"host date request-line\", signature=\"$sig\""
        val auth = Base64.getEncoder().encodeToString(authOrigin.toByteArray())
        return "wss://$HOST$PATH?authorization=${encode(auth)}&date=${encode(date)}&host=${encode(HOST)}"
    }

    /**
     * URLEncoder form-encodes spaces as '+'; replacing them with %20 turns the date's spaces into
     * percent escapes.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
