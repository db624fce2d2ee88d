/*
 * Records keyed values as time-stamped OrderDataItem entries in a bounded stack, alongside a map
 * of additional values whose registered keys start at Constant.NAN. addOrderData evicts the oldest
 * entries before each push to keep the stack within maxStackSize, and a new value from
 * setMaxStackSize takes effect on the next add. Formatting is delegated to the services passed to
 * getOrderData and getAdditionalData, which receive the live collections.
 */
package com.brentvatne.error_tracker.data_tracker.util

import com.brentvatne.error_tracker.data_tracker.domain.model.order_data.OrderDataItem
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.AdditionalDataFormatterService
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataFormatterService
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.evronor.exo_error_tracker.data_tracker.Constant
import java.util.Calendar
import java.util.Stack

internal class OrderDataTracker() : OrderDataTrackerService {
    private val additionalData = HashMap<String, Any>()
    private val trackData = Stack<OrderDataItem>()
    private var maxStackSize: Int = Constant.DEFAULT_MAX_STACK_SIZE

    override fun setMaxStackSize(value: Int) {
        this.maxStackSize = value
    }

    override fun registerAdditionalDataKey(key: String) {
        // Registering a key that already exists resets its value to Constant.NAN.
        this.additionalData[key] = Constant.NAN
    }

    override fun setAdditionalData(key: String, data: Any) {
        // Only keys that are already present accept data; for an unknown key the call does
        // nothing.
        if (this.additionalData[key] != null) {
            this.additionalData[key] = data
        }
    }

    override fun addOrderData(key: String, data: Any): Boolean {
        var sizeWasTooLarge: Boolean = false;
        // Keeps at most maxStackSize entries by evicting the oldest (bottom of the stack) before
        // pushing, e.g. with size 50 the 51st add drops the first one; a lowered size drops more.
        while (this.trackData.size >= this.maxStackSize) {
            // remove the first item
            this.trackData.removeAt(0);
            sizeWasTooLarge = true;
        }

        val time = Calendar.getInstance().time
        this.trackData.push(OrderDataItem(key, time, data));
        // True tells the caller that at least one old entry was dropped to make room.
        return sizeWasTooLarge;
    }

    override fun getAdditionalData(formatter: AdditionalDataFormatterService): List<Map<String, String>> {
        return formatter.format(this.additionalData)
    }

    override fun getOrderData(formatter: OrderDataFormatterService): List<Map<String, String>> {
        return formatter.format(this.trackData)
    }

    override fun clearDataForKey(key: String) {
        // Unlike setAdditionalData, this writes even for an unknown key, which leaves that key
        // registered.
        this.additionalData[key] = Constant.NAN
    }

    override fun clearAdditionalDataValues() {
        this.additionalData.forEach() {
            this.additionalData[it.key] = Constant.NAN
        }
    }

    override fun clearTrackData() {
        this.trackData.clear()
    }

    override fun clearAllData() {
        this.clearAdditionalDataValues()
        this.clearTrackData()
    }

}
