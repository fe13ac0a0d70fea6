/*
 * Renders the countdown home screen widget. Stored instance config is parsed into
 * CountdownWidgetData, and its day difference is shown as an absolute number with a
 * remaining-or-elapsed label. An update broadcast, from the system or from updateAllWidgets,
 * reaches onUpdate. onUpdate resolves each widget id through the "android_<id>" mapping in
 * WidgetStorage and uses placeholder views when no instance or config is found. Taps open
 * MainActivity on the widget config route, and deleting a widget only drops its mapping.
 */
package com.veldaro.minipomo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.veldaro.minipomo.MainActivity
import com.veldaro.minipomo.R

/**
 * 倒数日小组件
 */
class CountdownWidgetProvider : AppWidgetProvider() {

  companion object {
    /**
     * 更新所有倒数日小组件
     */
    fun updateAllWidgets(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val widgetIds = appWidgetManager.getAppWidgetIds(
        ComponentName(context, CountdownWidgetProvider::class.java)
      )

      // Sends an explicit update broadcast with all of this provider's ids, so refreshes go
      // through onUpdate and unlinked widgets get placeholders.
      val intent = Intent(context, CountdownWidgetProvider::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
      }
      context.sendBroadcast(intent)
    }

    /**
     * 更新单个小组件
     */
    fun updateWidget(context: Context, appWidgetId: Int) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      // Has no placeholder fallback: an unlinked widget keeps its previous views.
      val views = buildRemoteViews(context, appWidgetId)
      if (views != null) {
        appWidgetManager.updateAppWidget(appWidgetId, views)
      }
    }

    /**
     * 构建小组件 RemoteViews
     */
    fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews? {
      // Returns null when the platform mapping or the instance config is missing.
      val platformId = "android_$appWidgetId"
      val instanceId = WidgetStorage.getInstanceIdByPlatformId(context, platformId)
        ?: return null

      val config = WidgetStorage.getConfig(context, instanceId)
        ?: return null

      // 解析倒数日数据
      val countdownData = WidgetStorage.parseCountdownData(config)

      // 创建 RemoteViews
      val views = RemoteViews(context.packageName, R.layout.widget_countdown)

      // 更新标题（emoji + 标题合并显示）
      views.setTextViewText(R.id.tv_title, "${countdownData.emoji} ${countdownData.title}")

      // 更新剩余天数
      val remainingDays = countdownData.getRemainingDays()
      // A target five days ago gives −5, shown as 5 with the elapsed label. Today, or a date that
      // failed to parse, gives 0 with the remaining label.
      views.setTextViewText(R.id.tv_days, kotlin.math.abs(remainingDays).toString())

      // 更新状态文字
      val statusText = if (remainingDays >= 0) "剩余" else "已过去"
      views.setTextViewText(R.id.tv_status, statusText)

      // 应用硬编码样式
      val bgColor = countdownData.backgroundColor
      // Keeps the configured RGB and fixes alpha at 0xE6, e.g. 0xFF112233 → 0xE6112233.
      views.setInt(R.id.widget_container, "setBackgroundColor",
        (0xE6000000.toInt()) or (bgColor and 0x00FFFFFF))

      val fgColor = countdownData.foregroundColor
      views.setTextColor(R.id.tv_title, fgColor)
      views.setTextColor(R.id.tv_days, fgColor)
      views.setTextColor(R.id.tv_days_label, adjustAlpha(fgColor, 0.7f))
      views.setTextColor(R.id.tv_status, adjustAlpha(fgColor, 0.7f))

      // 配置按钮点击事件
      val configIntent = Intent(context, MainActivity::class.java)
      configIntent.putExtra("route", "/widgets/config")
      configIntent.putExtra("widgetType", "countdown")
      configIntent.putExtra("fromWidget", true)
      configIntent.putExtra("instanceId", instanceId)
      configIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

      // The widget id is the request code, so each widget keeps its own PendingIntent and
      // FLAG_UPDATE_CURRENT cannot overwrite another widget's instanceId.
      val configPendingIntent = PendingIntent.getActivity(
        context,
        appWidgetId,
        configIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
      views.setOnClickPendingIntent(R.id.tv_status, configPendingIntent)

      return views
    }

    /**
     * Scales only alpha and truncates: 0xFF7B1FA2 at 0.7 gives 255 × 0.7 = 178.5 → 178, i.e.
     * 0xB27B1FA2.
     */
    fun adjustAlpha(color: Int, factor: Float): Int {
      val alpha = (Color.alpha(color) * factor).toInt()
      val red = Color.red(color)
      val green = Color.green(color)
      val blue = Color.blue(color)
      return Color.argb(alpha, red, green, blue)
    }
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      // Unlinked widgets get the placeholder, so every id in the broadcast is redrawn.
      val views = buildRemoteViews(context, appWidgetId)
        ?: createPlaceholderViews(context, appWidgetId)

      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }

  /**
   * 创建占位视图（未配置状态）
   */
  fun createPlaceholderViews(context: Context, appWidgetId: Int): RemoteViews {
    // Fixed content shown before an instance is linked. The tap intent carries no instanceId
    // because none is known yet.
    val views = RemoteViews(context.packageName, R.layout.widget_countdown)

    views.setTextViewText(R.id.tv_title, "⏳ 倒数日")
    views.setTextViewText(R.id.tv_days, "0")
    views.setTextViewText(R.id.tv_status, "点击配置")

    // 硬编码样式
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      views.setInt(R.id.widget_container, "setBackgroundColor", 0xE6F3E5F5.toInt())
    }
    views.setTextColor(R.id.tv_title, 0xFF7B1FA2.toInt())
    views.setTextColor(R.id.tv_days, 0xFF7B1FA2.toInt())
    views.setTextColor(R.id.tv_days_label, 0xB37B1FA2.toInt())
    views.setTextColor(R.id.tv_status, 0xB37B1FA2.toInt())

    // 点击事件
    val configIntent = Intent(context, MainActivity::class.java)
    configIntent.putExtra("route", "/widgets/config")
    configIntent.putExtra("widgetType", "countdown")
    configIntent.putExtra("fromWidget", true)
    configIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

    val configPendingIntent = PendingIntent.getActivity(
      context,
      appWidgetId,
      configIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
    views.setOnClickPendingIntent(R.id.tv_status, configPendingIntent)

    return views
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    // 清理被删除的小组件数据
    for (appWidgetId in appWidgetIds) {
      // Only the platform mapping is dropped; no removed event is sent.
      val platformId = "android_$appWidgetId"
      WidgetStorage.removePlatformMapping(context, platformId)
    }
  }
}
