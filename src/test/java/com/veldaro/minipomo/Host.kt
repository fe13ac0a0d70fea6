/*
 * Plays the hosts around the app, for the tests and the start example: the launcher (starting
 * MainActivity, placing, pinning and removing widgets, the system's widget broadcasts) and the
 * Dart side (channel calls and listens over the engine's messenger, shared preferences).
 */
package com.veldaro.minipomo

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.veldaro.minipomo.widget.AnniversaryWidgetProvider
import com.veldaro.minipomo.widget.CheckInWidgetProvider
import com.veldaro.minipomo.widget.CountdownWidgetProvider
import com.veldaro.minipomo.widget.PanelWidgetProvider
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers

class Host {
    /** The launcher's side of pinning: it keeps the request until the user accepts it. */
    @Implements(AppWidgetManager::class)
    class Launcher : ShadowAppWidgetManager() {
        @Implementation
        override fun requestPinAppWidget(provider: ComponentName?, extras: Bundle?, callback: PendingIntent?): Boolean {
            if (!isRequestPinAppWidgetSupported()) return false
            // The request is kept in the companion, so it outlives this shadow instance and pin()
            // can read it; Host's init clears it for each new Host.
            lastPin = provider to callback
            return true
        }

        companion object {
            var lastPin: Pair<ComponentName?, PendingIntent?>? = null
        }
    }

    /**
     * Records what a channel handler answered; toString shows the error first, then not
     * implemented, and otherwise the value.
     */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = "$errorCode: $errorMessage" }
        override fun notImplemented() { notImplemented = true }
        override fun toString() = error ?: if (notImplemented) "not implemented" else "$value"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * setup() runs the activity through create, so configureFlutterEngine has attached both
     * plugins before any call is made.
     */
    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get() as MainActivity
    val widgets: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Keys are the widget type names that place takes and that pin maps a provider class back to.
     */
    val providers = mapOf(
        "checkin" to CheckInWidgetProvider::class.java,
        "countdown" to CountdownWidgetProvider::class.java,
        "anniversary" to AnniversaryWidgetProvider::class.java,
        "panel" to PanelWidgetProvider::class.java,
    )
    /** Placed widgets by id, with their provider. */
    val placed = LinkedHashMap<Int, ComponentName>()
    /**
     * Ids start at 1 and only grow, so the first widget placed in a fresh Host is android_1, which
     * the tests' platform maps name before placing.
     */
    private var nextWidgetId = 1

    init {
        Launcher.lastPin = null
        widgets.setRequestPinAppWidgetSupported(true)
        // The system hands widget updates to one provider by name; Robolectric would also hand an
        // explicit update to every receiver whose filter names the action, so the filters lose it.
        for (receiver in shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }) {
            // The actions are copied out first, because the filter is replaced by a new one
            // holding every action except the update.
            val actions = receiver.intentFilter.actionsIterator().asSequence().toList()
            receiver.intentFilter = IntentFilter().apply {
                actions.filter { it != AppWidgetManager.ACTION_APPWIDGET_UPDATE }.forEach { addAction(it) }
            }
        }
    }

    /** Time passes; the wall-clock alarms that fall due fire. */
    fun idle(seconds: Long = 0) {
        // Order matters: the clock moves first, then every alarm due by the new time fires, then
        // the looper runs what those alarms posted. A 60 second alarm stays pending after idle(59)
        // and fires in a following idle(2).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        alarms.scheduledAlarms.filter { it.triggerAtMs <= ShadowSystem.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        // The messenger calls the handler directly; idle() then lets any work the handler posted
        // run before the reply is returned.
        activity.flutterEngine!!.dartExecutor.invokeMethod(channel, MethodCall(method, arguments), reply)
        idle()
        return reply
    }

    /**
     * Returns false when no stream handler is set on the channel; whatever the handler sends goes
     * straight to onEvent.
     */
    fun listen(channel: String, onEvent: (Any?) -> Unit): Boolean =
        activity.flutterEngine!!.dartExecutor.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
        })

    fun pref(key: String, json: String) {
        // Stored the way the Dart shared_preferences plugin keeps strings, under the flutter.
        // prefix; commit() writes at once, so the next read sees the value.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.$key", json).commit()
    }

    fun place(widgetType: String): Int {
        val provider = ComponentName(app, providers.getValue(widgetType))
        // Only the first widget of a provider sends ENABLED, so placing a second widget of the
        // same type adds no new added event.
        val first = provider !in placed.values
        val id = nextWidgetId++
        widgets.bindAppWidgetId(id, provider)
        placed[id] = provider
        if (first) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
        // The update names the provider and carries only the new id, so the provider redraws just
        // that widget.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
        return id
    }

    /** Accepts the last pin request; the widget's id, or null when none is pending. */
    fun pin(): Int? {
        val (provider, callback) = Launcher.lastPin ?: return null
        Launcher.lastPin = null
        // The pinned provider's class is mapped back to its type key, and the widget is placed
        // like any other before the launcher's callback reports its id.
        val id = place(providers.entries.first { it.value.name == provider!!.className }.key)
        callback?.send(app, 0, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle()
        return id
    }

    fun delete(widgetId: Int) {
        val provider = placed.remove(widgetId)
        // The shadow keeps bound widgets in a private map; removing the entry stops the manager
        // listing the id once DELETED is sent.
        ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos").remove(widgetId)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        idle()
    }

    fun broadcast(action: String, extras: Map<String, Any?> = emptyMap()) {
        val intent = Intent(action).setPackage(app.packageName)
        // Int values stay Int extras; any other value goes in as its string, and null goes in as a
        // null string extra.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v?.toString()) }
        app.sendBroadcast(intent)
        idle()
    }

    fun view(widgetId: Int): View = widgets.getViewFor(widgetId)

    /** Taps the widget and returns the intent of the activity that the tap started. */
    fun tap(widgetId: Int): Intent? {
        // The click goes to the widget_container view, which every widget tapped here must have.
        view(widgetId).findViewById<View>(R.id.widget_container)!!.performClick()
        idle()
        // Takes the next started activity off Robolectric's queue, or null when the tap started
        // none.
        return shadowOf(app).nextStartedActivity
    }

    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
}
