/*
 * Renders anniversary home-screen widgets as RemoteViews. Each Android widget id is looked up in
 * WidgetStorage under "android_<id>" to find an instance id, and that instance's config is parsed
 * into AnniversaryWidgetData. When the mapping or the config is missing, buildRemoteViews returns
 * null, and onUpdate falls back to placeholder views. Tapping either version opens MainActivity
 * with extras that point to the widget config route. onDeleted removes the mapping for widgets the
 * user removes.
 */
package com.veldaro.minipomo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews

import com.veldaro.minipomo.MainActivity
import com.veldaro.minipomo.R

/**
 * 纪念日小部件提供者
 * - 背景使用用户配置的颜色（带透明度）
 * - 整个小部件可点击进入小部件配置页
 * - 未配置时显示占位内容
 */
class AnniversaryWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // A widget without stored configuration still gets a view, so it never stays blank
            // after an update.
            val views = buildRemoteViews(context, appWidgetId)
                ?: createPlaceholderViews(context, appWidgetId)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * 创建占位视图（未配置时显示）
     */
    private fun createPlaceholderViews(context: Context, appWidgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_anniversary)
        views.setTextViewText(R.id.tv_title, "💫 纪念日")
        // The day count shows 0 until the widget is configured.
        views.setTextViewText(R.id.tv_days, "0")
        views.setTextViewText(R.id.tv_status, "点击配置")

        // 使用默认颜色（背景带透明度，仅 Android 12 及以上设置）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setInt(R.id.widget_container, "setBackgroundColor", 0xE6FFE4E1.toInt())
        }
        views.setTextColor(R.id.tv_title, 0xFFC71585.toInt())
        views.setTextColor(R.id.tv_days, 0xFFC71585.toInt())
        views.setTextColor(R.id.tv_days_label, 0xB3C71585.toInt())
        views.setTextColor(R.id.tv_status, 0xB3C71585.toInt())

        // 配置点击意图
        val configIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("route", "/widgets/config")
            putExtra("widgetType", "anniversary")
            putExtra("fromWidget", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The widget id is used as the request code so that each widget keeps its own
        // PendingIntent. A shared code would let FLAG_UPDATE_CURRENT overwrite one widget's extras
        // with another's.
        val configPendingIntent = PendingIntent.getActivity(
            context, appWidgetId, configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Both the container and the status text carry the click, so tapping the text also opens
        // the config page.
        views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
        views.setOnClickPendingIntent(R.id.tv_status, configPendingIntent)

        return views
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // The key must use the same "android_" prefix as in buildRemoteViews, or the mapping
            // would be left behind.
            WidgetStorage.removePlatformMapping(context, "android_$appWidgetId")
        }
    }

    companion object {
        /**
         * 更新所有纪念日小部件
         */
        fun updateAllWidgets(context: Context) {
            // Collects every placed widget of this provider and broadcasts a standard update. The
            // system then calls onUpdate, which also renders the placeholders.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, AnniversaryWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            val updateIntent = Intent(context, AnniversaryWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            context.sendBroadcast(updateIntent)
        }

        /**
         * 更新单个小部件
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // This redraws only configured widgets; an unconfigured id keeps whatever view it
            // already shows.
            val views = buildRemoteViews(context, appWidgetId)
            if (views != null) {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        /**
         * 构建 RemoteViews
         */
        fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews? {
            // A null from either lookup stops rendering here, so callers decide whether to show a
            // placeholder.
            val instanceId = WidgetStorage.getInstanceIdByPlatformId(context, "android_$appWidgetId")
                ?: return null
            val config = WidgetStorage.getConfig(context, instanceId) ?: return null
            val data = WidgetStorage.parseAnniversaryData(config)

            val views = RemoteViews(context.packageName, R.layout.widget_anniversary)
            views.setTextViewText(R.id.tv_title, "${data.emoji} ${data.title}")
            views.setTextViewText(R.id.tv_days, "${data.getElapsedDays()}")
            views.setTextViewText(R.id.tv_status, "点击配置")

            // 设置背景颜色（带透明度）
            val bgColor = (data.backgroundColor and 0x00FFFFFF) or 0xE6000000.toInt()
            // Keeps the user's RGB and forces the alpha byte to 0xE6: 0xFF112233 becomes
            // 0xE6112233.
            views.setInt(R.id.widget_container, "setBackgroundColor", bgColor)

            // 设置前景颜色（使用 xml 中的 ID）
            views.setTextColor(R.id.tv_title, data.foregroundColor)
            views.setTextColor(R.id.tv_days, data.foregroundColor)
            // Secondary text uses the foreground colour at 70% of its alpha.
            views.setTextColor(R.id.tv_days_label, adjustAlpha(data.foregroundColor, 0.7f))
            views.setTextColor(R.id.tv_status, adjustAlpha(data.foregroundColor, 0.7f))

            // 配置点击意图 - 进入小部件配置页
            val configIntent = Intent(context, MainActivity::class.java).apply {
                putExtra("route", "/widgets/config")
                putExtra("widgetType", "anniversary")
                putExtra("fromWidget", true)
                // Only configured widgets send instanceId, letting the config page tell an
                // existing instance from a new one.
                putExtra("instanceId", instanceId)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val configPendingIntent = PendingIntent.getActivity(
                context, appWidgetId, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
            views.setOnClickPendingIntent(R.id.tv_status, configPendingIntent)

            return views
        }

        /**
         * Scales only the alpha channel and truncates the result: alpha 255 with factor 0.7 gives
         * 178, and RGB is unchanged.
         */
        private fun adjustAlpha(color: Int, factor: Float): Int {
            val alpha = (Color.alpha(color) * factor).toInt()
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }
    }
}
