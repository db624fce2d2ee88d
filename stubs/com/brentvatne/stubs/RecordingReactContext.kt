// Test stand-in (see README): the JS side of React Native, recording emitted events.
package com.brentvatne.stubs

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for React Native's JS side, which the host app hands the library: every event sent
 * through RCTDeviceEventEmitter is recorded by name and payload in one shared record, and by name
 * in the record of the context it went through.
 */
class RecordingReactContext(base: Context) : ReactContext(base) {
    companion object {
        val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    }

    val received = CopyOnWriteArrayList<String>()

    /**
     * Any interface requested gets this emitter, unlike React Native.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data; received += name } as T
}
