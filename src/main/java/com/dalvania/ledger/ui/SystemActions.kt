/*
 * Each check queries the system again on every call, so it reflects changes the user made in
 * settings. The open and request functions only launch a system screen and return at once, so
 * callers have to check again when the user comes back.
 */
package com.dalvania.ledger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/** 引导页用到的两项系统授权：读通知、不被省电策略杀掉。 */
object SystemActions {
    fun listenerEnabled(context: Context): Boolean =
        context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

    /**
     * A missing PowerManager gives null, and the == true comparison turns that into false.
     */
    fun batteryIgnored(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    fun openListenerSettings(context: Context) =
        context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

    fun requestBatteryExemption(context: Context) = context.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
    )
}
