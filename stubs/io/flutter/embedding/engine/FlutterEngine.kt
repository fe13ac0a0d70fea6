/*
 * Stand-in for the Flutter engine (no registry serves the real one; no Dart runs here). It holds
 * the messenger that plugins' channels register on and the registry that attaches plugins.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    fun destroy() = plugins.removeAll()
}
