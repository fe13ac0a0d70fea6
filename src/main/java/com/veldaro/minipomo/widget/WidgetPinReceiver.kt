/*
 * Handles the broadcast that the pin request from WidgetPlugin.requestPinWidget triggers, linking
 * a newly placed home-screen widget to an app instance ID and redrawing it. Instance ID and type
 * come from intent extras. The widget ID is taken from the intent, or else the first unmapped
 * widget of that provider is chosen. bindAndUpdate stores the link in WidgetStorage under
 * "android_<appWidgetId>" before calling the matching provider's updateWidget.
 */
package com.veldaro.minipomo.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Receives the system callback after a pinned widget is added to the home screen.
 * Binds the new widget to the instance ID stored in the PendingIntent extras.
 */
class WidgetPinReceiver : BroadcastReceiver() {

    companion object {
        /**
         * WidgetPlugin sets this action on the callback intent; onReceive drops any other action.
         */
        const val ACTION_WIDGET_PINNED = "com.veldaro.minipomo.widget.ACTION_WIDGET_PINNED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_WIDGET_PINNED) return

        // Both extras are required; if either is missing, nothing is bound.
        val instanceId = intent.getStringExtra("instance_id") ?: return
        val widgetType = intent.getStringExtra("widget_type") ?: return
        // On a successful pin the system adds the new widget's ID to the callback intent, which is
        // why the PendingIntent is built mutable.
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            bindAndUpdate(context, appWidgetId, instanceId, widgetType)
            return
        }

        // Fallback when no widget ID was delivered: bind the first widget of this
        // type, starting from the highest ID, that has no stored mapping yet.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // An unrecognised type ends here without binding anything.
        val componentClass = when (widgetType) {
            "checkin" -> CheckInWidgetProvider::class.java
            "countdown" -> CountdownWidgetProvider::class.java
            "anniversary" -> AnniversaryWidgetProvider::class.java
            "panel" -> PanelWidgetProvider::class.java
            else -> return
        }
        val allIds = appWidgetManager.getAppWidgetIds(ComponentName(context, componentClass))
        // Example: with IDs [3, 7, 9] where 9 is already mapped and 7 is not, the loop checks 9,
        // then binds 7 and stops; if every ID is mapped, nothing is bound.
        for (id in allIds.reversed()) {
            if (WidgetStorage.getInstanceIdByPlatformId(context, "android_$id") == null) {
                bindAndUpdate(context, id, instanceId, widgetType)
                return
            }
        }
    }

    /**
     * Overwrites any earlier mapping for this widget ID; an unknown type still stores the mapping
     * but triggers no redraw.
     */
    fun bindAndUpdate(context: Context, appWidgetId: Int, instanceId: String, widgetType: String) {
        WidgetStorage.updatePlatformMapping(context, "android_$appWidgetId", instanceId)
        when (widgetType) {
            "checkin" -> CheckInWidgetProvider.updateWidget(context, appWidgetId)
            "countdown" -> CountdownWidgetProvider.updateWidget(context, appWidgetId)
            "anniversary" -> AnniversaryWidgetProvider.updateWidget(context, appWidgetId)
            "panel" -> PanelWidgetProvider.updateWidget(context, appWidgetId)
        }
    }
}
