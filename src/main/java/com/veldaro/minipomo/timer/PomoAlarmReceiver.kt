/*
 * Receives the alarms that PomoTimerPlugin schedules and posts their notification, with the title
 * and body the alarm carries, on the channel that the plugin creates. Focus and rest each keep one
 * notification, under their alarm's request code.
 */
package com.veldaro.minipomo.timer

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.veldaro.minipomo.R

class PomoAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.veldaro.minipomo.POMO_ALARM") return

        val notification = Notification.Builder(context, "pomo_timer_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(intent.getStringExtra("notification_title"))
            .setContentText(intent.getStringExtra("notification_body"))
            .setAutoCancel(true)
            .build()
        val id = if (intent.getStringExtra("alarm_type") == "rest") 9602 else 9601
        context.getSystemService(NotificationManager::class.java)?.notify(id, notification)
    }
}
