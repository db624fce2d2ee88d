// Test stand-in (see README): the JS side of React Native, recording emitted events.
package com.brentvatne.stubs

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for React Native's JS side, which the host app hands the library: every event sent
 * through RCTDeviceEventEmitter is recorded by name and payload. The record is shared, since the
 * library's event emitters are singletons that keep the first context they are given.
 */
class RecordingReactContext(base: Context) : ReactContext(base) {
    companion object {
        val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data } as T
}
