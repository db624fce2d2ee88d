// Test stand-in (see README): a JS promise that records its outcome.
package com.brentvatne.stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Stand-in for the Promise that React Native's JS side hands a module method: records what it was
 * resolved with, or the code and message it was rejected with.
 */
class RecordingPromise : Promise {
    var resolved: Any? = null
    var rejected: String? = null

    override fun resolve(value: Any?) { resolved = value }
    override fun reject(code: String?, message: String?) { rejected = "$code: $message" }
    override fun reject(code: String?, throwable: Throwable?) { rejected = "$code: $throwable" }
    override fun reject(code: String?, message: String?, throwable: Throwable?) { rejected = "$code: $message" }
    override fun reject(throwable: Throwable?) { rejected = "$throwable" }
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) { rejected = "$throwable" }
    override fun reject(code: String?, userInfo: WritableMap) { rejected = code }
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) { rejected = "$code: $throwable" }
    override fun reject(code: String?, message: String?, userInfo: WritableMap) { rejected = "$code: $message" }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { rejected = "$code: $message" }
    @Deprecated("React Native's own deprecation")
    override fun reject(message: String?) { rejected = message }
}
