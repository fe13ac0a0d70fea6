/*
 * The app's start: the Flutter activity whose engine gets the timer and widget plugins.
 */
package com.veldaro.minipomo

import com.veldaro.minipomo.timer.PomoTimerPlugin
import com.veldaro.minipomo.widget.WidgetPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PomoTimerPlugin())
        flutterEngine.plugins.add(WidgetPlugin())
    }
}
