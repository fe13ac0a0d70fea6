/*
 * Connects the Flutter side to the app's home-screen widgets: a method channel accepts requests to
 * redraw, list and pin widgets, and an event channel pushes maps back to Dart through the static
 * sendEvent. Four provider classes are addressed by the type strings "checkin", "countdown",
 * "anniversary" and "panel". Widgets are tied to instance IDs through WidgetStorage entries keyed
 * "android_<appWidgetId>", which pinning creates via WidgetPinReceiver. onAttachedToEngine must
 * run before any call, since context and both channels are lateinit and the static instance is
 * only set there.
 */
package com.veldaro.minipomo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WidgetPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    lateinit var channel: MethodChannel
    lateinit var eventChannel: EventChannel
    lateinit var context: Context
    /**
     * Set by onListen and cleared by onCancel; while null, sendEvent has nowhere to deliver.
     */
    var eventSink: EventChannel.EventSink? = null
    val handler = Handler(Looper.getMainLooper())

    companion object {
        @JvmField
        var instance: WidgetPlugin? = null

        // Events sent with no attached plugin or no Dart listener are dropped, not queued.
        fun sendEvent(event: Map<String, Any?>) {
            instance?.eventSink?.success(event)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.veldaro.minipomo/widget")
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "com.veldaro.minipomo/widget_events")
        eventChannel.setStreamHandler(this)
        // The static reference is published only after both channels are wired up.
        instance = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        instance = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(true)
            "updateAllWidgets" -> updateAllWidgets(result)
            "updateWidgetsByType" -> {
                // A missing type becomes an empty string, which matches no provider, so the call
                // does nothing but still reports success.
                val widgetType = call.argument<String>("widgetType") ?: ""
                updateWidgetsByType(widgetType, result)
            }
            "updateWidget" -> {
                // A missing ID becomes an empty string and is matched against stored mappings like
                // any other ID.
                val instanceId = call.argument<String>("instanceId") ?: ""
                updateWidget(instanceId, result)
            }
            "getActiveWidgets" -> getActiveWidgets(result)
            "requestPinWidget" -> {
                val widgetType = call.argument<String>("widgetType") ?: ""
                val instanceId = call.argument<String>("instanceId") ?: ""
                val size = call.argument<String>("size") ?: "small"
                requestPinWidget(widgetType, instanceId, size, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Answers false below Android O or when the launcher cannot pin, and an error for an unknown
     * type. Otherwise it answers whether the request was handed to the launcher, not whether the
     * user placed the widget; placement is reported later to WidgetPinReceiver.
     */
    fun requestPinWidget(widgetType: String, instanceId: String, size: String, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.success(false)
            return
        }
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            result.success(false)
            return
        }

        val componentName = when (widgetType) {
            "checkin" -> ComponentName(context, CheckInWidgetProvider::class.java)
            "countdown" -> ComponentName(context, CountdownWidgetProvider::class.java)
            "anniversary" -> ComponentName(context, AnniversaryWidgetProvider::class.java)
            "panel" -> ComponentName(context, PanelWidgetProvider::class.java)
            else -> {
                result.error("INVALID_TYPE", "Unknown widget type: $widgetType", null)
                return
            }
        }

        val callbackIntent = Intent(context, WidgetPinReceiver::class.java).apply {
            action = WidgetPinReceiver.ACTION_WIDGET_PINNED
            putExtra("instance_id", instanceId)
            putExtra("widget_type", widgetType)
        }

        // Using the instance ID's hash as request code keeps pending pins for different instances
        // apart, while FLAG_UPDATE_CURRENT makes a repeat request for the same instance replace
        // the stored extras. FLAG_MUTABLE lets the system add the widget ID that WidgetPinReceiver
        // reads.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            instanceId.hashCode(),
            callbackIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // No extras bundle is passed, so the launcher receives no preview configuration.
        val success = appWidgetManager.requestPinAppWidget(componentName, null, pendingIntent)
        result.success(success)
    }

    /**
     * Scans every placed widget of all four providers and redraws each whose stored mapping equals
     * instanceId, so several widgets bound to one instance all refresh; no match still succeeds
     * with null.
     */
    fun updateWidget(instanceId: String, result: MethodChannel.Result) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Try to find and update the specific widget by instance ID
        val allWidgetClasses = listOf<Class<*>>(
            CheckInWidgetProvider::class.java,
            CountdownWidgetProvider::class.java,
            AnniversaryWidgetProvider::class.java,
            PanelWidgetProvider::class.java,
        )
        for (cls in allWidgetClasses) {
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, cls))
            for (widgetId in ids) {
                val mappedInstanceId = WidgetStorage.getInstanceIdByPlatformId(context, "android_$widgetId")
                if (mappedInstanceId == instanceId) {
                    // Dispatch is by the provider class being scanned, so each widget is redrawn
                    // by its own provider.
                    when (cls) {
                        CheckInWidgetProvider::class.java -> CheckInWidgetProvider.updateWidget(context, widgetId)
                        CountdownWidgetProvider::class.java -> CountdownWidgetProvider.updateWidget(context, widgetId)
                        AnniversaryWidgetProvider::class.java -> AnniversaryWidgetProvider.updateWidget(context, widgetId)
                        PanelWidgetProvider::class.java -> PanelWidgetProvider.updateWidget(context, widgetId)
                    }
                }
            }
        }
        result.success(null)
    }

    /**
     * An unrecognised type redraws nothing and still succeeds.
     */
    fun updateWidgetsByType(widgetType: String, result: MethodChannel.Result) {
        when (widgetType) {
            "checkin" -> CheckInWidgetProvider.updateAllWidgets(context)
            "countdown" -> CountdownWidgetProvider.updateAllWidgets(context)
            "anniversary" -> AnniversaryWidgetProvider.updateAllWidgets(context)
            "panel" -> PanelWidgetProvider.updateAllWidgets(context)
        }
        result.success(null)
    }

    fun updateAllWidgets(result: MethodChannel.Result) {
        CheckInWidgetProvider.updateAllWidgets(context)
        CountdownWidgetProvider.updateAllWidgets(context)
        AnniversaryWidgetProvider.updateAllWidgets(context)
        PanelWidgetProvider.updateAllWidgets(context)
        result.success(null)
    }

    /**
     * Collects the mapped instance ID of every placed widget across all providers; widgets without
     * a mapping are skipped. Example: widgets 4 and 8 both mapped to "a" yield ["a", "a"], as
     * duplicates are kept.
     */
    fun getActiveWidgets(result: MethodChannel.Result) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val activeInstanceIds = mutableListOf<String>()
        val allWidgetClasses = listOf<Class<*>>(
            CheckInWidgetProvider::class.java,
            CountdownWidgetProvider::class.java,
            AnniversaryWidgetProvider::class.java,
            PanelWidgetProvider::class.java,
        )
        for (cls in allWidgetClasses) {
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, cls))
            for (widgetId in ids) {
                val instanceId = WidgetStorage.getInstanceIdByPlatformId(context, "android_$widgetId")
                if (instanceId != null) {
                    activeInstanceIds.add(instanceId)
                }
            }
        }
        result.success(activeInstanceIds)
    }
}
