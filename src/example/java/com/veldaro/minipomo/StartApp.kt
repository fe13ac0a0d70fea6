/*
 * The README's start: launches MainActivity under Robolectric and plays the Flutter side and the
 * launcher from a file of actions, one a line, printing what the app gives back.
 */
package com.veldaro.minipomo

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Turns a JSONObject into a Kotlin map, passing each value through plain so nested objects and
     * arrays become maps and lists too.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> plain(json.get(key)) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // JSONObject.NULL marks a JSON null; it becomes Kotlin null so channel arguments hold null
        // rather than the marker object.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Collects every TextView's text beneath the view, depth first in child order, so one widget
     * prints as a single list of its labels.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        val host = Host()
        println("started ${host.activity.javaClass.name}")
        // Reads the action file named by the input system property, or the sample file when the
        // property is unset.
        for (line in File(System.getProperty("input", "src/example/sample.txt")).readLines()) {
            // At most three parts: the action, its target, and the rest kept whole so JSON with
            // spaces survives; for call the rest is the method name and then optional JSON
            // arguments.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            // A blank line splits to one empty part, so blank lines and # comments are both
            // skipped.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue
            println("> ${line.trim()}")
            val json = parts.getOrNull(2)
            when (parts[0]) {
                "call" -> println(host.call(parts[1], parts[2].substringBefore(' '),
                    parts[2].substringAfter(' ', "").ifEmpty { null }?.let { toMap(JSONObject(it)) }))
                "listen" -> println(host.listen(parts[1]) { println("event on ${parts[1]}: $it") })
                "pref" -> host.pref(parts[1], json!!)
                "place" -> println("widget ${host.place(parts[1])}")
                "pin" -> println(host.pin()?.let { "widget $it" } ?: "no pin request")
                "delete" -> host.delete(parts[1].toInt())
                "broadcast" -> host.broadcast(parts[1], json?.let { toMap(JSONObject(it)) } ?: emptyMap())
                "wait" -> host.idle(parts[1].toLong())
                "show" -> {
                    for ((id, provider) in host.placed) {
                        // Tapping starts an activity, and reading it takes it off Robolectric's
                        // started-activity queue, so each tap's intent is reported once.
                        val tap = host.tap(id)
                        println("widget $id ${provider.shortClassName}: ${texts(host.view(id))}" +
                            " -> ${tap?.component?.shortClassName} ${tap?.extras?.let { e -> e.keySet().sorted().associateWith { e.get(it) } }}")
                    }
                    for (n in host.notifications()) {
                        println("notification on ${n.channelId}: ${n.extras.getString("android.title")} / ${n.extras.getString("android.text")}")
                    }
                }
                else -> println("unknown action")
            }
        }
    }
}
