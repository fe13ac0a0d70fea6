package com.veldaro.minipomo

import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = Host()

    private fun text(widgetId: Int, viewId: Int) = host.view(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    @Test
    fun appStart() {
        assertEquals(true, host.call("com.veldaro.minipomo/widget", "isSupported").value)
        assertTrue(host.call("mini_pomo/pomo_timer", "onComplete").let { !it.notImplemented && it.error == null })
        assertTrue(host.listen("com.veldaro.minipomo/widget_events") {})
        assertNotNull(host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pomo_timer_channel"))
    }

    @Test
    fun focusAlarm() {
        host.call("mini_pomo/pomo_timer", "startFocus",
            mapOf("title" to "Read", "durationSeconds" to 60, "currentPomodoro" to 2, "totalPomodoros" to 4))
        host.idle(59)
        assertEquals(0, host.notifications().size)
        host.idle(2)
        val n = host.notifications().single()
        assertEquals("pomo_timer_channel", n.channelId)
        assertEquals("专注完成", n.extras.getString("android.title"))
        assertEquals("Read - 第2/4个番茄完成", n.extras.getString("android.text"))
    }

    @Test
    fun checkInWidget() {
        host.pref("widget_config_c1", """{"instanceId":"c1","config":{"title":"Run","target":"5km","emoji":"🔥",
            "style":{"backgroundColor":-16777216,"foregroundColor":-1}},"state":{"days":7}}""")
        host.pref("widget_platform_map", """{"android_1":"c1"}""")
        val id = host.place("checkin")
        assertEquals("🔥 Run", text(id, R.id.tv_title))
        assertEquals("5km", text(id, R.id.tv_target))
        assertEquals("7", text(id, R.id.tv_days))
        val tap = host.tap(id)!!
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/widgets/config", tap.getStringExtra("route"))
        assertEquals("c1", tap.getStringExtra("instanceId"))
    }
}
