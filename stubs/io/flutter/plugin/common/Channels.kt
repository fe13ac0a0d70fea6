/*
 * Stand-in for the Flutter embedding's platform channels (no registry serves the real one). The
 * messenger routes within this process, without a codec: a method call sent to a channel name
 * reaches the handler set on that name and its Result goes back to the sender; a listen on an event
 * channel reaches its StreamHandler, and what the EventSink sends reaches that listener.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** The Dart side's call; with no handler on the channel the answer is notImplemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Dart side's listen; false when nothing handles the channel. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, events)
        return true
    }

    internal fun setMethodHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}
