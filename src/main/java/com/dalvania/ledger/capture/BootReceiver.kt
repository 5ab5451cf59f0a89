/*
 * After a boot, a quick power-on or an update of this app, it asks the system to rebind
 * PaymentNotificationListener.
 */
package com.dalvania.ledger.capture

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action falls through and does nothing.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                val cn = ComponentName(context, PaymentNotificationListener::class.java)
                NotificationListenerService.requestRebind(cn)
            }
        }
    }
}
