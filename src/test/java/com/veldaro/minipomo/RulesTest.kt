/*
 * Checks the rules under the jobs by calling WidgetStorage, the widget data classes, the check-in
 * provider and the pin receiver directly, with a Host supplying the app, its preferences and its
 * placed widgets. The tests cover bad input falling back, date matching, day counts, alpha math,
 * the pin fallback, pin refusals and the timer's defaults.
 */
package com.veldaro.minipomo

import android.content.Intent
import com.veldaro.minipomo.widget.AnniversaryWidgetData
import com.veldaro.minipomo.widget.CheckInWidgetProvider
import com.veldaro.minipomo.widget.CountdownWidgetData
import com.veldaro.minipomo.widget.WidgetPinReceiver
import com.veldaro.minipomo.widget.WidgetStorage
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val host = Host()
    private val app = host.app
    private val widget = "com.veldaro.minipomo/widget"

    private fun mapping(widgetId: Int) = WidgetStorage.getInstanceIdByPlatformId(app, "android_$widgetId")

    @Test
    fun storageTurnsMissingOrMalformedJsonIntoNullOrDefaults() {
        assertNull(WidgetStorage.getConfig(app, "none"))
        // Malformed config JSON and a platform map that is an array rather than an object both
        // read as null rather than throwing.
        host.pref("widget_config_bad", "{not json")
        assertNull(WidgetStorage.getConfig(app, "bad"))
        host.pref("widget_platform_map", "[1]")
        assertNull(mapping(1))
        // Mappings written after the bad value still read back, and removing one leaves the other.
        WidgetStorage.updatePlatformMapping(app, "android_1", "a")
        WidgetStorage.updatePlatformMapping(app, "android_2", "b")
        WidgetStorage.removePlatformMapping(app, "android_1")
        assertEquals(listOf(null, "b"), listOf(mapping(1), mapping(2)))
        // A config that is a string rather than an object yields the check-in defaults.
        val data = WidgetStorage.parseCheckInData(JSONObject("""{"config":"x"}"""))
        assertEquals(listOf("打卡", "📚", 0, -2858), listOf(data.title, data.emoji, data.days, data.backgroundColor))
    }

    @Test
    fun checkedInTodayComparesTheDatePart() {
        // Only the date part of a timestamp is compared with today, and a string too short to be a
        // date gives false.
        assertTrue(WidgetStorage.checkIfTodayCheckedIn("${LocalDate.now()}T08:30:00"))
        assertFalse(WidgetStorage.checkIfTodayCheckedIn(LocalDate.now().minusDays(1).toString()))
        assertFalse(WidgetStorage.checkIfTodayCheckedIn("2026-1"))
    }

    @Test
    fun dayCounts() {
        fun countdown(date: String) = CountdownWidgetData("i", "t", date, "e", 0, 0).getRemainingDays()
        fun anniversary(date: String) = AnniversaryWidgetData("i", "t", date, "e", 0, 0).getElapsedDays()
        // A time after the date is ignored, past dates count negative and an unparseable date
        // counts 0; the anniversary count runs the other way, so a future start is negative.
        assertEquals(listOf(4, -2, 0), listOf(countdown("${LocalDate.now().plusDays(4)}T00:00"), countdown(LocalDate.now().minusDays(2).toString()), countdown("soon")))
        assertEquals(listOf(-3, 0), listOf(anniversary(LocalDate.now().plusDays(3).toString()), anniversary("")))
    }

    @Test
    fun adjustAlphaTruncates() {
        // 0xFF times 0.7 is 178.5, which truncates to 178 (0xB2); rounding would give 0xB3.
        assertEquals(0xB2336699.toInt(), CheckInWidgetProvider.adjustAlpha(0xFF336699.toInt(), 0.7f))
    }

    @Test
    fun pinFallbackBindsTheHighestUnmappedWidget() {
        val ids = List(3) { host.place("checkin") }
        WidgetStorage.updatePlatformMapping(app, "android_${ids[2]}", "old")
        fun callback(type: String, instanceId: String) = app.sendBroadcast(Intent(app, WidgetPinReceiver::class.java)
            .setAction(WidgetPinReceiver.ACTION_WIDGET_PINNED).putExtra("instance_id", instanceId).putExtra("widget_type", type))
        // The placed ids are 1, 2 and 3, and only 3 is mapped. An unknown type binds nothing. Each
        // check-in callback then takes the highest-numbered check-in widget that has no mapping:
        // new gets 2, next gets 1, and none left finds none, so nothing changes.
        callback("unknown", "x")
        host.idle()
        assertEquals(listOf(null, null, "old"), ids.map { mapping(it) })
        callback("checkin", "new")
        callback("checkin", "next")
        callback("checkin", "none left")
        host.idle()
        assertEquals(listOf("next", "new", "old"), ids.map { mapping(it) })
    }

    @Test
    fun pinRequestRefusals() {
        assertEquals("INVALID_TYPE: Unknown widget type: clock", host.call(widget, "requestPinWidget", mapOf("widgetType" to "clock")).error)
        // With pinning unsupported, the call answers false rather than an error.
        host.widgets.setRequestPinAppWidgetSupported(false)
        assertEquals(false, host.call(widget, "requestPinWidget", mapOf("widgetType" to "panel")).value)
    }

    @Test
    fun focusDefaultsWhenArgumentsAreMissing() {
        host.call("mini_pomo/pomo_timer", "startFocus")
        // With no arguments, the focus alarm has not fired after 1499 seconds and has fired by
        // 1501.
        host.idle(1499)
        assertEquals(0, host.notifications().size)
        host.idle(2)
        assertEquals("专注中 - 第1/1个番茄完成", host.notifications().single().extras.getString("android.text"))
    }
}
