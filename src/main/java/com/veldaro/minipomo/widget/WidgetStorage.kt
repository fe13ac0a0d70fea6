/*
 * Reads and writes home-screen widget data in the private SharedPreferences file
 * "FlutterSharedPreferences". Keys there carry a "flutter." prefix. One JSON object maps platform
 * widget ids to instance ids, and each instance id keys its own JSON config. A caller resolves a
 * platform id to an instance id, loads that config, then passes it to one of the parse functions
 * to get typed data. Malformed JSON is caught and becomes null, an empty map or defaults instead
 * of an exception.
 */
package com.veldaro.minipomo.widget

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONObject

/**
 * Widget 配置存储
 * 复用Flutter的SharedPreferences数据
 */
object WidgetStorage {

    /**
     * Each call opens this file by name; nothing is cached in the object.
     */
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * 获取Widget配置
     */
    fun getConfig(context: Context, instanceId: String): JSONObject? {
        val prefs = getPrefs(context)
        // A missing key returns null, and so does a stored string that isn't a JSON object, so
        // callers cannot tell absent from corrupt.
        val json = prefs.getString("flutter.widget_config_$instanceId", null) ?: return null
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 通过平台Widget ID获取instanceId
     */
    fun getInstanceIdByPlatformId(context: Context, platformId: String): String? {
        val prefs = getPrefs(context)
        val json = prefs.getString("flutter.widget_platform_map", null) ?: return null
        return try {
            val map = JSONObject(json)
            // The has() check avoids the exception getString would throw for an absent id; a
            // non-string value is coerced to its string form.
            if (map.has(platformId)) map.getString(platformId) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 更新平台Widget ID映射
     */
    fun updatePlatformMapping(context: Context, platformId: String, instanceId: String) {
        val prefs = getPrefs(context)
        val json = prefs.getString("flutter.widget_platform_map", null)
        val map = try {
            // If the stored map can't be parsed, it is replaced by an empty one, so this write
            // drops every earlier mapping.
            if (json != null) JSONObject(json) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        // An existing entry for the same platform id is overwritten.
        map.put(platformId, instanceId)
        prefs.edit().putString("flutter.widget_platform_map", map.toString()).apply()
    }

    /**
     * 移除平台Widget ID映射
     */
    fun removePlatformMapping(context: Context, platformId: String) {
        val prefs = getPrefs(context)
        // With nothing stored there is nothing to remove; unparseable JSON is left untouched by
        // the catch.
        val json = prefs.getString("flutter.widget_platform_map", null) ?: return
        try {
            val map = JSONObject(json)
            map.remove(platformId)
            prefs.edit().putString("flutter.widget_platform_map", map.toString()).apply()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * 解析打卡Widget配置
     */
    fun parseCheckInData(config: JSONObject): CheckInWidgetData {
        // A missing or non-object "config", "state" or "style" becomes an empty object, so each
        // field below takes its default instead of failing.
        val widgetConfig = config.optJSONObject("config") ?: JSONObject()
        val widgetState = config.optJSONObject("state") ?: JSONObject()
        val style = widgetConfig.optJSONObject("style") ?: JSONObject()

        return CheckInWidgetData(
            instanceId = config.optString("instanceId"),
            title = widgetConfig.optString("title", "打卡"),
            target = widgetConfig.optString("target", ""),
            emoji = widgetConfig.optString("emoji", "📚"),
            days = widgetState.optInt("days", 0),
            isTodayCheckedIn = checkIfTodayCheckedIn(widgetState.optString("lastCheckIn")),
            backgroundColor = style.optInt("backgroundColor", -2858), // 0xFFFFF4D6
            foregroundColor = style.optInt("foregroundColor", -7640812) // 0xFF8B6914
        )
    }

    /**
     * 解析倒数日Widget配置
     */
    fun parseCountdownData(config: JSONObject): CountdownWidgetData {
        val widgetConfig = config.optJSONObject("config") ?: JSONObject()
        val style = widgetConfig.optJSONObject("style") ?: JSONObject()

        // Unlike check-in, no "state" object is read; targetDate stays a raw string, "" when
        // absent.
        return CountdownWidgetData(
            instanceId = config.optString("instanceId"),
            title = widgetConfig.optString("title", "倒数日"),
            targetDate = widgetConfig.optString("targetDate", ""),
            emoji = widgetConfig.optString("emoji", "⏳"),
            backgroundColor = style.optInt("backgroundColor", -793099), // 0xFFF3E5F5
            foregroundColor = style.optInt("foregroundColor", -8708190) // 0xFF7B1FA2
        )
    }

    /**
     * 解析纪念日Widget配置
     */
    fun parseAnniversaryData(config: JSONObject): AnniversaryWidgetData {
        val widgetConfig = config.optJSONObject("config") ?: JSONObject()
        val style = widgetConfig.optJSONObject("style") ?: JSONObject()

        // startDate likewise stays unparsed here, defaulting to "".
        return AnniversaryWidgetData(
            instanceId = config.optString("instanceId"),
            title = widgetConfig.optString("title", "纪念日"),
            startDate = widgetConfig.optString("startDate", ""),
            emoji = widgetConfig.optString("emoji", "💫"),
            backgroundColor = style.optInt("backgroundColor", -6943), // 0xFFFFE4E1
            foregroundColor = style.optInt("foregroundColor", -3730043) // 0xFFC71585
        )
    }

    /**
     * 检查今天是否已打卡
     */
    fun checkIfTodayCheckedIn(lastCheckIn: String?): Boolean {
        if (lastCheckIn.isNullOrEmpty()) return false
        return try {
            // The first ten characters must equal LocalDate's yyyy-MM-dd text, so a value with a
            // time suffix still matches; a shorter string throws and falls to false.
            val datePart = lastCheckIn.substring(0, 10)
            // Today comes from the device's default time zone.
            val today = LocalDate.now().toString()
            datePart == today
        } catch (e: Exception) {
            false
        }
    }
}
