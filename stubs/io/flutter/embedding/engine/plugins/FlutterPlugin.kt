/*
 * Stand-in for the Flutter embedding's plugin interface and the engine's plugin registry (no
 * registry serves the real one). Adding a plugin attaches it with the application context and the
 * engine's messenger; removing all detaches each one.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
