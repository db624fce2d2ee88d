/*
 * Sends player error events to JavaScript through the device event emitter, all under the single
 * event name player_error_emitter. Playback errors carry the error text with static info, order
 * info and tags converted by KotlinToRnMapper. Initialization errors carry only the type, error
 * text and place, so listeners tell the two apart by error_type.
 */
package com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class PlayerEventEmitter private constructor(
    val reactContext: ReactContext
) {
    /**
     * Looked up once at construction, so it stays tied to this instance's context.
     */
    private val eventEmitter =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    private val kotlinToRnMapper = KotlinToRnMapper()

    companion object {
        const val EMITTER_NAME = "player_error_emitter"
        const val ERROR_KEY = "error"
        const val STATIC_VALUES_KEY = "static_info"
        const val ORDER_INFO_KEY = "order_info"
        const val TAGS_KEY = "tags"
        const val ERROR_TYPE_KEY = "error_type"
        const val ERROR_TYPE_PLAYBACK = "playback_error"
        const val ERROR_TYPE_INITIALIZATION = "player_initialization_error"
        const val ERROR_PLACE_KEY = "error_place"

        // Replaced whenever getSingletonInstance is given a context that does not compare equal to
        // the stored one.
        private var instance: PlayerEventEmitter? = null

        // A recreated React context gets a new instance; the check is not synchronized, so
        // concurrent first calls may create two instances.
        fun getSingletonInstance(context: ReactContext): PlayerEventEmitter {
            if (instance?.reactContext != context) {
                instance = PlayerEventEmitter(context)
            }
            return instance!!
        }
    }

    /**
     * static_info and order_info stay lists of separate maps rather than being merged, so equal
     * keys in different entries all reach JavaScript.
     */
    fun emitPlayerError(
        error: String,
        staticValues: List<Map<String, String>>,
        orderData: List<Map<String, String>>,
        tags: Map<String, String>
    ) {
        val rnArrayStaticValues = kotlinToRnMapper.mapKotlinMapListToRnArray(staticValues)
        val rnArrayOrderData = kotlinToRnMapper.mapKotlinMapListToRnArray(orderData)
        val rnMapTags = kotlinToRnMapper.mapKotlinMapToRnMap(tags)

        val payload = Arguments.createMap().apply {
            putString(ERROR_KEY, error)
            putString(ERROR_TYPE_KEY, ERROR_TYPE_PLAYBACK)
            putArray(STATIC_VALUES_KEY, rnArrayStaticValues)
            putArray(ORDER_INFO_KEY, rnArrayOrderData)
            putMap(TAGS_KEY, rnMapTags)
        }
        emitEvent(payload)
    }

    /**
     * The place string tells where initialization failed. Unlike emitPlayerError, no static, order
     * or tag data is attached.
     */
    fun emitInitializationPlayerError(t: Throwable, place: String) {
        val payload = Arguments.createMap()
        val error = getStringThrowable(t)
        payload.putString(ERROR_TYPE_KEY, ERROR_TYPE_INITIALIZATION)
        payload.putString(ERROR_KEY, error)
        payload.putString(ERROR_PLACE_KEY, place)
        emitEvent(payload)
    }

    private fun emitEvent(payload: WritableMap) {
        eventEmitter.emit(EMITTER_NAME, payload)
    }



    /**
     * For example, an IllegalStateException with message "boom" becomes "IllegalStateException:
     * boom", and with no message it becomes "IllegalStateException: null".
     */
    private fun getStringThrowable(throwable: Throwable): String {
        return "${throwable::class.java.simpleName}: ${throwable.message}"
    }
}
