/*
 * Turns Flutter method-channel calls into AlarmManager alarms that send a broadcast to
 * PomoAlarmReceiver when a focus or rest period ends. onAttachedToEngine stores the application
 * context, registers this object as the call handler and creates a notification channel.
 * onDetachedFromEngine clears both fields, so any later call fails with NO_CONTEXT. Focus alarms
 * always use request code 9601 and rest alarms use 9602. Because of this, each kind has at most
 * one pending alarm, and scheduling it again replaces the earlier one.
 */
package com.veldaro.minipomo.timer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Pomodoro timer alarm plugin.
 * 番茄钟闹钟插件，为专注/休息结束设置提醒闹钟。
 */
class PomoTimerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "mini_pomo/pomo_timer"
        private const val NOTIFICATION_CHANNEL_ID = "pomo_timer_channel"
    }

    /**
     * Both fields are null before attach and after detach; onMethodCall and
     * createNotificationChannel read them.
     */
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        // This must run after context is assigned, because createNotificationChannel reads the
        // field and does nothing while it is null.
        createNotificationChannel()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context ?: run {
            result.error("NO_CONTEXT", "Context unavailable", null)
            return
        }

        when (call.method) {
            "startFocus" -> {
                // Missing arguments fall back to defaults, so a bare call still schedules a
                // 1500-second focus alarm labelled as pomodoro 1 of 1.
                val title = call.argument<String>("title") ?: "专注中"
                val durationSeconds = call.argument<Int>("durationSeconds") ?: 1500
                val currentPomodoro = call.argument<Int>("currentPomodoro") ?: 1
                val totalPomodoros = call.argument<Int>("totalPomodoros") ?: 1

                // Cancel any pending rest alarm
                cancelAlarm(ctx, 9602)

                // The 1000L literal makes the multiply Long, so large durations cannot overflow
                // Int; 1500 s adds 1,500,000 ms. With title "Read", current 2 and total 4, the
                // body reads "Read - 第2/4个番茄完成".
                scheduleAlarm(
                    ctx,
                    System.currentTimeMillis() + durationSeconds * 1000L,
                    requestCode = 9601,
                    notificationTitle = "专注完成",
                    notificationBody = "$title - 第$currentPomodoro/${totalPomodoros}个番茄完成",
                    alarmType = "focus"
                )
                result.success(null)
            }

            "startRest" -> {
                val title = call.argument<String>("title") ?: "休息中"
                val durationSeconds = call.argument<Int>("durationSeconds") ?: 300
                val currentPomodoro = call.argument<Int>("currentPomodoro") ?: 1
                val totalPomodoros = call.argument<Int>("totalPomodoros")

                // Cancel any pending focus alarm
                cancelAlarm(ctx, 9601)

                // The rest body names the upcoming pomodoro: currentPomodoro 2 gives 第3个.
                val nextPomodoro = currentPomodoro + 1
                scheduleAlarm(
                    ctx,
                    System.currentTimeMillis() + durationSeconds * 1000L,
                    requestCode = 9602,
                    notificationTitle = "休息结束",
                    notificationBody = "$title - 准备开始第${nextPomodoro}个番茄",
                    alarmType = "rest"
                )
                result.success(null)
            }

            "onComplete", "onAbandon" -> {
                // Both codes are cancelled because a complete or abandon can arrive during either
                // a focus or a rest period.
                cancelAlarm(ctx, 9601)
                cancelAlarm(ctx, 9602)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun scheduleAlarm(
        ctx: Context,
        triggerAtMillis: Long,
        requestCode: Int,
        notificationTitle: String,
        notificationBody: String,
        alarmType: String
    ) {
        // Action and component are set the same way in cancelAlarm; extras are not part of intent
        // matching, so cancelAlarm's extra-less intent still finds this alarm.
        val intent = Intent(ctx, PomoAlarmReceiver::class.java).apply {
            action = "com.veldaro.minipomo.POMO_ALARM"
            putExtra("notification_title", notificationTitle)
            putExtra("notification_body", notificationBody)
            putExtra("alarm_type", alarmType)
        }

        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with this request code
        // already exists, so the replacement alarm shows the new text.
        val pendingIntent = PendingIntent.getBroadcast(
            ctx,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // From Android 12, exact alarms depend on the exact-alarm permission. Without it,
        // setAndAllowWhileIdle is used, and the system may deliver that alarm later than
        // triggerAtMillis.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the scheduled one so AlarmManager can match and remove it;
     * if none is pending, there is nothing to remove.
     */
    private fun cancelAlarm(ctx: Context, requestCode: Int) {
        val intent = Intent(ctx, PomoAlarmReceiver::class.java).apply {
            action = "com.veldaro.minipomo.POMO_ALARM"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            ctx,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    private fun createNotificationChannel() {
        // NotificationChannel exists only from Android 8, so older versions skip this step.
        // Creating a channel whose id already exists does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "番茄钟提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "专注/休息完成提醒"
                enableVibration(true)
                setShowBadge(true)
            }
            context?.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }
}
