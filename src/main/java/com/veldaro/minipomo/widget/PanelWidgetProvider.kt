/*
 * Renders the multi-function panel widget: a fixed two-line quote tinted with colors read from the
 * stored instance config. Each update broadcast reaches onUpdate. onUpdate resolves the widget id
 * through the "android_<id>" mapping in WidgetStorage and falls back to placeholder views when the
 * mapping, the config or its nested config object is missing. Taps open MainActivity on the widget
 * config route, and deleting a widget only drops its mapping.
 */
package com.veldaro.minipomo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.veldaro.minipomo.MainActivity
import com.veldaro.minipomo.R

/**
 * 多功能面板小组件
 */
class PanelWidgetProvider : AppWidgetProvider() {

  companion object {
    /**
     * 更新所有面板小组件
     */
    fun updateAllWidgets(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val widgetIds = appWidgetManager.getAppWidgetIds(
        ComponentName(context, PanelWidgetProvider::class.java)
      )

      // Sends an explicit update broadcast with all panel ids, so refreshes go through onUpdate
      // and get the placeholder fallback.
      val intent = Intent(context, PanelWidgetProvider::class.java).apply {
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
      val platformId = "android_$appWidgetId"
      val instanceId = WidgetStorage.getInstanceIdByPlatformId(context, platformId)
        ?: return null

      val config = WidgetStorage.getConfig(context, instanceId)
        ?: return null

      // 获取配置
      val configObj = config.optJSONObject("config") ?: return null
      val style = configObj.optJSONObject("style")

      // 解析样式
      val bgColor = style?.optInt("backgroundColor", 0xE6E3F2FD.toInt()) ?: 0xE6E3F2FD.toInt()
      val fgColor = style?.optInt("foregroundColor", 0xFF1565C0.toInt()) ?: 0xFF1565C0.toInt()

      // 创建 RemoteViews
      val views = RemoteViews(context.packageName, R.layout.widget_panel)

      // 更新金句
      views.setTextViewText(R.id.tv_quote_line1, "成功的路上并不拥挤")
      views.setTextViewText(R.id.tv_quote_line2, "因为坚持的人很少")

      // 应用样式
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        // The quote text is fixed, and only colors come from config. The background keeps the
        // configured RGB with alpha forced to 0xE6, and only on Android 12 and later.
        views.setInt(R.id.widget_container, "setBackgroundColor",
          (0xE6000000.toInt()) or (bgColor and 0x00FFFFFF))
      }
      views.setTextColor(R.id.tv_quote_line1, fgColor)
      // The second line keeps the foreground RGB with alpha 0xB3 (179 of 255), e.g. 0xFF1565C0 →
      // 0xB31565C0.
      views.setTextColor(R.id.tv_quote_line2, (fgColor and 0x00FFFFFF) or 0xB3000000.toInt())

      // 点击事件
      val configIntent = Intent(context, MainActivity::class.java)
      configIntent.putExtra("route", "/widgets/config")
      configIntent.putExtra("widgetType", "panel")
      configIntent.putExtra("fromWidget", true)
      configIntent.putExtra("instanceId", instanceId)
      configIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

      // The widget id is the request code, so each panel's PendingIntent keeps its own instanceId
      // under FLAG_UPDATE_CURRENT.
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
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      // Every id gets either its configured views or the placeholder.
      val views = buildRemoteViews(context, appWidgetId)
        ?: createPlaceholderViews(context, appWidgetId)

      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }

  /**
   * 创建占位视图（未配置状态）
   */
  fun createPlaceholderViews(context: Context, appWidgetId: Int): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.widget_panel)

    views.setTextViewText(R.id.tv_quote_line1, "请在App中配置")
    views.setTextViewText(R.id.tv_quote_line2, "多功能面板")

    // 硬编码样式
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      views.setInt(R.id.widget_container, "setBackgroundColor", 0xE6E3F2FD.toInt())
    }
    views.setTextColor(R.id.tv_quote_line1, 0xFF1565C0.toInt())
    views.setTextColor(R.id.tv_quote_line2, 0xB31565C0.toInt())

    // 点击事件
    val configIntent = Intent(context, MainActivity::class.java)
    // The placeholder tap carries no instanceId because none is linked yet.
    configIntent.putExtra("route", "/widgets/config")
    configIntent.putExtra("widgetType", "panel")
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
    for (appWidgetId in appWidgetIds) {
      // Only the platform mapping is dropped; no event is sent.
      val platformId = "android_$appWidgetId"
      WidgetStorage.removePlatformMapping(context, platformId)
    }
  }
}
