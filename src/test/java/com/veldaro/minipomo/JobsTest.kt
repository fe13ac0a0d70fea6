/*
 * Drives each job end to end through Host: timer jobs call the timer channel and then let time
 * pass with idle so alarms fire and post notifications. Widget jobs write instance configs and the
 * platform map into shared preferences, then place, update, pin, tap or delete widgets and read
 * the drawn TextViews. JUnit makes a new instance for each test, so each test gets its own Host,
 * with widget ids counting from 1.
 */
package com.veldaro.minipomo

import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.veldaro.minipomo.timer.PomoTimerPlugin
import com.veldaro.minipomo.widget.WidgetStorage
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job of shared/JOBS.md, through MainActivity's engine, the launcher and the system. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = Host()
    private val timer = "mini_pomo/pomo_timer"
    private val widget = "com.veldaro.minipomo/widget"

    private fun textView(widgetId: Int, viewId: Int) = host.view(widgetId).findViewById<TextView>(viewId)!!
    private fun text(widgetId: Int, viewId: Int) = textView(widgetId, viewId).text.toString()
    /**
     * Every config carries state days 7, which is why the check-in widget's day count reads 7.
     */
    private fun config(instanceId: String, config: String) =
        host.pref("widget_config_$instanceId", """{"instanceId":"$instanceId","config":$config,"state":{"days":7}}""")
    private fun notes() = host.notifications().map { it.extras.getString("android.title") + " / " + it.extras.getString("android.text") }

    @Test
    fun appStart() {
        // Succeeds only if a plugin set a stream handler on the events channel when it attached to
        // the engine.
        assertTrue(host.listen("com.veldaro.minipomo/widget_events") {})
        val reply = host.call(timer, "onComplete")
        assertTrue(!reply.notImplemented && reply.error == null)
        assertNotNull(host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pomo_timer_channel"))
    }

    @Test
    fun focusAlarm() {
        host.call(timer, "startFocus", mapOf("title" to "Read", "durationSeconds" to 60, "currentPomodoro" to 2, "totalPomodoros" to 4))
        // The 60 second focus alarm has not fired after 59 seconds; two more seconds pass its
        // trigger time.
        host.idle(59)
        assertEquals(0, host.notifications().size)
        host.idle(2)
        assertEquals("pomo_timer_channel", host.notifications().single().channelId)
        assertEquals(listOf("专注完成 / Read - 第2/4个番茄完成"), notes())
    }

    @Test
    fun restAlarmCancelsFocus() {
        // Starting rest after focus leaves only the rest alarm: after 61 seconds both trigger
        // times have passed, yet only rest's notification is shown.
        host.call(timer, "startFocus", mapOf("durationSeconds" to 60))
        host.call(timer, "startRest", mapOf("title" to "Read", "durationSeconds" to 30, "currentPomodoro" to 2))
        host.idle(61)
        assertEquals(listOf("休息结束 / Read - 准备开始第3个番茄"), notes())
    }

    @Test
    fun focusAlarmCancelsRest() {
        // The reverse order: focus replaces the pending rest alarm, and because the call omits the
        // counts, the text shows pomodoro 1 of 1.
        host.call(timer, "startRest", mapOf("durationSeconds" to 30))
        host.call(timer, "startFocus", mapOf("title" to "Write", "durationSeconds" to 60))
        host.idle(61)
        assertEquals(listOf("专注完成 / Write - 第1/1个番茄完成"), notes())
    }

    @Test
    fun stopAlarms() {
        // onComplete and onAbandon each cancel what was started before them; 2000 seconds is well
        // past the default focus length that RulesTest checks.
        host.call(timer, "startFocus")
        host.call(timer, "onComplete")
        host.call(timer, "startRest")
        host.call(timer, "onAbandon")
        host.idle(2000)
        assertEquals(emptyList<String>(), notes())
    }

    @Test
    fun timerErrors() {
        // pause has no handler case, so the call answers notImplemented.
        assertTrue(host.call(timer, "pause").notImplemented)
        val plugin = PomoTimerPlugin()
        // Destroying the engine detaches the plugin; a call made on it afterwards answers with the
        // NO_CONTEXT error.
        FlutterEngine(host.app).apply { plugins.add(plugin) }.destroy()
        val reply = Host.Reply()
        plugin.onMethodCall(MethodCall("startFocus", null), reply)
        assertEquals("NO_CONTEXT: Context unavailable", reply.error)
    }

    @Test
    fun widgetSupport() {
        assertEquals(true, host.call(widget, "isSupported").value)
    }

    @Test
    fun redrawWidgets() {
        val id = host.place("checkin")
        assertEquals("📚 每天学习", text(id, R.id.tv_title))
        // Before this mapping the widget shows the default title; once it is mapped to instance a,
        // each of the three update methods redraws it from a's config, which is changed before
        // each call.
        host.pref("widget_platform_map", """{"android_$id":"a"}""")
        config("a", """{"title":"One"}""")
        host.call(widget, "updateAllWidgets")
        assertEquals("📚 One", text(id, R.id.tv_title))
        config("a", """{"title":"Two"}""")
        host.call(widget, "updateWidgetsByType", mapOf("widgetType" to "checkin"))
        assertEquals("📚 Two", text(id, R.id.tv_title))
        config("a", """{"title":"Three"}""")
        host.call(widget, "updateWidget", mapOf("instanceId" to "a"))
        assertEquals("📚 Three", text(id, R.id.tv_title))
    }

    @Test
    fun listWidgets() {
        host.place("panel")
        val id = host.place("countdown")
        // android_99 names no placed widget and the panel has no mapping, so only a is listed.
        host.pref("widget_platform_map", """{"android_$id":"a","android_99":"gone"}""")
        assertEquals(listOf("a"), host.call(widget, "getActiveWidgets").value)
    }

    @Test
    fun pinWidget() {
        config("p1", """{"title":"Exam","emoji":"📝"}""")
        assertEquals(true, host.call(widget, "requestPinWidget", mapOf("widgetType" to "countdown", "instanceId" to "p1")).value)
        // The launcher accepts the request; the pin callback then maps the new widget to p1, and
        // the widget draws p1's config.
        val id = host.pin()!!
        assertEquals("p1", WidgetStorage.getInstanceIdByPlatformId(host.app, "android_$id"))
        assertEquals("📝 Exam", text(id, R.id.tv_title))
    }

    @Test
    fun checkInWidget() {
        // The style gives black as background and white as foreground, as ARGB ints; the title
        // takes the white, and the drawn background has a lower alpha than configured.
        config("c1", """{"title":"Run","target":"5km","emoji":"🔥","style":{"backgroundColor":-16777216,"foregroundColor":-1}}""")
        host.pref("widget_platform_map", """{"android_1":"c1"}""")
        val id = host.place("checkin")
        assertEquals(listOf("🔥 Run", "5km", "7"), listOf(R.id.tv_title, R.id.tv_target, R.id.tv_days).map { text(id, it) })
        assertEquals(0xE6000000.toInt(), (host.view(id).background as ColorDrawable).color)
        assertEquals(-1, textView(id, R.id.tv_title).currentTextColor)
        // The tap opens MainActivity with the config route, instance id and widget type as string
        // extras.
        val tap = host.tap(id)!!
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(listOf("/widgets/config", "c1", "checkin"), listOf("route", "instanceId", "widgetType").map { tap.getStringExtra(it) })
    }

    @Test
    fun countdownWidget() {
        config("f", """{"targetDate":"${LocalDate.now().plusDays(5)}"}""")
        config("p", """{"targetDate":"${LocalDate.now().minusDays(3)}"}""")
        host.pref("widget_platform_map", """{"android_1":"f","android_2":"p"}""")
        // Placed in order, these get ids 1 and 2 and so match f and p in the map; the past date
        // shows a positive 3 with a different status.
        val future = host.place("countdown")
        val past = host.place("countdown")
        assertEquals(listOf("5", "剩余"), listOf(text(future, R.id.tv_days), text(future, R.id.tv_status)))
        assertEquals(listOf("3", "已过去"), listOf(text(past, R.id.tv_days), text(past, R.id.tv_status)))
    }

    @Test
    fun anniversaryWidget() {
        config("a", """{"title":"Met","startDate":"${LocalDate.now().minusDays(10)}"}""")
        host.pref("widget_platform_map", """{"android_1":"a"}""")
        val id = host.place("anniversary")
        assertEquals(listOf("💫 Met", "10"), listOf(text(id, R.id.tv_title), text(id, R.id.tv_days)))
    }

    @Test
    fun panelWidget() {
        config("q", """{"style":{"foregroundColor":-15658735}}""")
        host.pref("widget_platform_map", """{"android_1":"q"}""")
        val id = host.place("panel")
        assertEquals("成功的路上并不拥挤", text(id, R.id.tv_quote_line1))
        assertEquals(0xFF111111.toInt(), textView(id, R.id.tv_quote_line1).currentTextColor)
        assertEquals(0xB3111111.toInt(), textView(id, R.id.tv_quote_line2).currentTextColor)
    }

    @Test
    fun widgetEvents() {
        val events = mutableListOf<Any?>()
        host.listen("com.veldaro.minipomo/widget_events") { events.add(it) }
        // The second check-in adds no added event, since only a provider's first widget gets
        // ENABLED.
        val checkin = host.place("checkin")
        host.place("checkin")
        val countdown = host.place("countdown")
        host.pref("widget_platform_map", """{"android_$checkin":"c","android_$countdown":"d"}""")
        // Deleting the mapped check-in emits removed with both ids; the click broadcast names only
        // the instance, and its event reports android_0.
        host.delete(checkin)
        host.broadcast("com.veldaro.minipomo.widget.ACTION_CHECKIN", mapOf("instance_id" to "c"))
        // Deleting the countdown adds nothing to the events, but its mapping is gone afterwards.
        host.delete(countdown)
        assertEquals(listOf(
            mapOf("type" to "added", "data" to mapOf("widgetType" to "checkin")),
            mapOf("type" to "removed", "instanceId" to "c", "platformId" to "android_$checkin"),
            mapOf("type" to "click", "instanceId" to "c", "platformId" to "android_0", "data" to mapOf("action" to "checkin")),
        ), events)
        assertNull(WidgetStorage.getInstanceIdByPlatformId(host.app, "android_$countdown"))
    }
}
