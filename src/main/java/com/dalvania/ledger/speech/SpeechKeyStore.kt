/*
 * Keeps the three speech-service credentials in an encrypted preferences file and returns them
 * only as a complete set. Reads and writes go through prefs, which is opened on first use, and
 * saving an incomplete set wipes the file.
 */
package com.dalvania.ledger.speech

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 讯飞密钥只存在这台手机里，用系统的硬件密钥加密。 */
class SpeechKeyStore(context: Context) {

    // 取应用上下文：就算比上一屏先走，密钥库也不会失效。
    private val appContext = context.applicationContext

    // 延迟取用：只有真要读写密钥时才会去打开加密存储。
    private val prefs: SharedPreferences by lazy { open(appContext) }

    /**
     * Missing entries read as empty strings, and takeIf yields null unless complete() accepts all
     * three, so hasKeys() depends on that null.
     */
    fun load(): SpeechCredentials? = SpeechCredentials(
        appId = prefs.getString(KEY_APP_ID, "").orEmpty(),
        apiKey = prefs.getString(KEY_API_KEY, "").orEmpty(),
        apiSecret = prefs.getString(KEY_API_SECRET, "").orEmpty(),
    ).takeIf { it.complete() }

    fun hasKeys(): Boolean = load() != null

    fun save(credentials: SpeechCredentials) {
        // An incomplete set clears every stored entry, so later load() calls return null.
        if (!credentials.complete()) { prefs.edit().clear().apply(); return }
        // Values are trimmed before storing, and apply() writes to disk in the background.
        prefs.edit()
            .putString(KEY_APP_ID, credentials.appId.trim())
            .putString(KEY_API_KEY, credentials.apiKey.trim())
            .putString(KEY_API_SECRET, credentials.apiSecret.trim())
            .apply()
    }

    companion object {
        private const val FILE = "speech_keys"
        private const val KEY_APP_ID = "app_id"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_API_SECRET = "api_secret"

        /**
         * Entry names are encrypted with AES-256-SIV and values with AES-256-GCM under the master
         * key.
         */
        private fun open(context: Context): SharedPreferences {
            val master = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                context, FILE, master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
