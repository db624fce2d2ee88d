// Test stand-in (see README): React Native's Arguments without its native bridge.
package com.brentvatne.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's native bridge, which can't load on a desktop JVM: Arguments hands
 * back React Native's own JavaOnlyMap and JavaOnlyArray instead of the JNI-backed ones.
 * Registered with `shadows=` in robolectric.properties.
 */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
