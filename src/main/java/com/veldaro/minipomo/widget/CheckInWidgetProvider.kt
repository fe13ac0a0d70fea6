/*
 * Renders the check-in home screen widget from stored per-instance config and reports widget
 * lifecycle events to the app side. An update broadcast, from the system or from updateAllWidgets,
 * reaches onUpdate. onUpdate turns each Android widget id into a platform id of the form
 * "android_<id>", looks up the linked instance and its config in WidgetStorage, and builds views
 * from them, or placeholder views if nothing is found. Taps open MainActivity on the widget config
 * route. onEnabled, onDeleted and a custom check-in action in onReceive forward added, removed and
 * click events through WidgetPlugin.sendEvent.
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
 * 打卡挑战小组件
 */
class CheckInWidgetProvider : AppWidgetProvider() {

  companion object {
    /**
     * 更新所有打卡挑战小组件
     */
    fun updateAllWidgets(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val widgetIds = appWidgetManager.getAppWidgetIds(
        ComponentName(context, CheckInWidgetProvider::class.java)
      )

      // Sends an explicit update broadcast with every id bound to this provider, so the refresh
      // runs through onUpdate and unlinked widgets still get placeholders.
      val intent = Intent(context, CheckInWidgetProvider::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
      }
      context.sendBroadcast(intent)
    }

    /**
     * 更新单个小组件
     */
    fun updateWidget(context: Context, appWidgetId: Int) {
      // Has no placeholder fallback: if buildRemoteViews returns null, the widget keeps whatever
      // it last showed.
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val views = buildRemoteViews(context, appWidgetId)
      if (views != null) {
        appWidgetManager.updateAppWidget(appWidgetId, views)
      }
    }

    /**
     * 构建小组件 RemoteViews
     */
    fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews? {
      // Returns null when either the platform mapping or the instance config is missing; the
      // caller decides what to show instead.
      val platformId = "android_$appWidgetId"
      val instanceId = WidgetStorage.getInstanceIdByPlatformId(context, platformId)
        ?: return null

      val config = WidgetStorage.getConfig(context, instanceId)
        ?: return null

      val checkInData = WidgetStorage.parseCheckInData(config)

      // 创建 RemoteViews
      val views = RemoteViews(context.packageName, R.layout.widget_checkin)

      // 更新标题（emoji + 标题）
      views.setTextViewText(R.id.tv_title, "${checkInData.emoji} ${checkInData.title}")

      // 更新目标描述
      views.setTextViewText(R.id.tv_target, checkInData.target.ifEmpty { " " })

      // 更新打卡天数
      views.setTextViewText(R.id.tv_days, checkInData.days.toString())

      // 应用样式
      views.setTextViewText(R.id.tv_status, "点击配置")
      // The background is set only on Android 12 and later. It keeps the configured RGB and forces
      // alpha to 0xE6 (230 of 255), e.g. 0xFF112233 becomes 0xE6112233.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        val bgColor = checkInData.backgroundColor
        val transparentBg = (0xE6000000.toInt()) or (bgColor and 0x00FFFFFF)
        views.setInt(R.id.widget_container, "setBackgroundColor", transparentBg)
      }

      val fgColor = checkInData.foregroundColor
      views.setTextColor(R.id.tv_title, fgColor)
      views.setTextColor(R.id.tv_days, fgColor)
      views.setTextColor(R.id.tv_days_label, adjustAlpha(fgColor, 0.7f))
      views.setTextColor(R.id.tv_target, adjustAlpha(fgColor, 0.7f))
      views.setTextColor(R.id.tv_status, adjustAlpha(fgColor, 0.8f))

      // 配置按钮点击事件
      val configIntent = Intent(context, MainActivity::class.java)
      configIntent.action = Intent.ACTION_VIEW
      configIntent.putExtra("route", "/widgets/config")
      configIntent.putExtra("instanceId", instanceId)
      configIntent.putExtra("widgetType", "checkin")
      configIntent.putExtra("fromWidget", true)
      configIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

      // The widget id is the request code, so each widget gets its own PendingIntent. With one
      // shared code, FLAG_UPDATE_CURRENT would overwrite the other widgets' extras, including
      // instanceId.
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
     * Scales only the alpha channel and truncates: 0xFF336699 with factor 0.7 gives alpha 255 ×
     * 0.7 = 178.5 → 178, i.e. 0xB2336699.
     */
    fun adjustAlpha(color: Int, factor: Float): Int {
      val alpha = (Color.alpha(color) * factor).toInt()
      val red = Color.red(color)
      val green = Color.green(color)
      val blue = Color.blue(color)
      return Color.argb(alpha, red, green, blue)
    }
  }

  /**
   * Every id in the broadcast gets either its configured views or the placeholder.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      val views = buildRemoteViews(context, appWidgetId)
        ?: createPlaceholderViews(context, appWidgetId)

      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }

  /**
   * 创建占位视图
   */
  fun createPlaceholderViews(context: Context, appWidgetId: Int): RemoteViews {
    // Fixed sample content shown before an instance is linked. The tap intent carries no
    // instanceId because none is known yet.
    val views = RemoteViews(context.packageName, R.layout.widget_checkin)

    views.setTextViewText(R.id.tv_title, "📚 每天学习")
    views.setTextViewText(R.id.tv_target, "请在App中配置")
    views.setTextViewText(R.id.tv_days, "0")
    views.setTextViewText(R.id.tv_status, "点击配置")

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      views.setInt(R.id.widget_container, "setBackgroundColor", 0xE6FFF4D6.toInt())
    }
    views.setTextColor(R.id.tv_title, 0xFF8B6914.toInt())
    views.setTextColor(R.id.tv_days, 0xFF8B6914.toInt())
    views.setTextColor(R.id.tv_days_label, 0xB38B6914.toInt())
    views.setTextColor(R.id.tv_target, 0xB38B6914.toInt())
    views.setTextColor(R.id.tv_status, 0xCC8B6914.toInt())

    // 点击事件
    val configIntent = Intent(context, MainActivity::class.java)
    configIntent.putExtra("route", "/widgets/config")
    configIntent.putExtra("widgetType", "checkin")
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

  /**
   * Runs when the first check-in widget is added, so the event names only the widget type.
   */
  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    WidgetPlugin.sendEvent(mapOf(
      "type" to "added",
      "data" to mapOf("widgetType" to "checkin")
    ))
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      val platformId = "android_$appWidgetId"
      // The instance id is read before the mapping is removed, so the removed event can still name
      // it.
      val instanceId = WidgetStorage.getInstanceIdByPlatformId(context, platformId)
      WidgetStorage.removePlatformMapping(context, platformId)
      if (instanceId != null) {
        WidgetPlugin.sendEvent(mapOf(
          "type" to "removed",
          "instanceId" to instanceId,
          "platformId" to platformId
        ))
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // super handles the standard widget broadcasts, including updates, before the custom action is
    // checked.
    super.onReceive(context, intent)
    when (intent.action) {
      "com.veldaro.minipomo.widget.ACTION_CHECKIN" -> {
        val instanceId = intent.getStringExtra("instance_id")
        if (instanceId != null) {
          // A missing widget id extra defaults to 0, which gives "android_0".
          val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
          val platformId = "android_$appWidgetId"
          WidgetPlugin.sendEvent(mapOf(
            "type" to "click",
            "instanceId" to instanceId,
            "platformId" to platformId,
            "data" to mapOf("action" to "checkin")
          ))
        }
      }
    }
  }
}
