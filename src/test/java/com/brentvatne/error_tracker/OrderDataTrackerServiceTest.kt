/*
 * Tests OrderDataTrackerService, which keeps a size-bounded list of timestamped order entries and
 * a set of registered additional-data keys whose values default to "not set". orderData checks the
 * "key (HH:mm:ss): " form of each entry's key and folds it to "key=value". additionalData compares
 * as a set, so entry order does not matter. The clear methods differ in what they empty: single
 * keys, values only, order entries only, or both.
 */
package com.brentvatne.error_tracker

import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.brentvatne.error_tracker.data_tracker.util.formaters.order_data.AdditionalDataFormatter
import com.brentvatne.error_tracker.data_tracker.util.formaters.order_data.OrderDataFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderDataTrackerServiceTest {
    private val tracker = OrderDataTrackerService.getInstance()

    /** Order entries as "key=value", with the "key (HH:mm:ss): " form checked and folded. */
    private fun orderData(): List<String> = tracker.getOrderData(OrderDataFormatter()).map { entry ->
        val (key, value) = entry.entries.single()
        // matchEntire throws if a key is not exactly a word followed by the timestamp suffix.
        val match = Regex("(\\w+) \\(\\d\\d:\\d\\d:\\d\\d\\): ").matchEntire(key)!!
        "${match.groupValues[1]}=$value"
    }

    private fun additionalData() = tracker.getAdditionalData(AdditionalDataFormatter()).toSet()

    @Test
    fun keepsTheNewestEntriesOldestFirstAndSaysWhenItEvicts() {
        // With a maximum of 2, addOrderData returns false while nothing is evicted. The third add
        // drops seek and returns true.
        tracker.setMaxStackSize(2)
        assertFalse(tracker.addOrderData("seek", "1m"))
        assertFalse(tracker.addOrderData("stop", "2m"))
        assertTrue(tracker.addOrderData("play", "3m"))
        assertEquals(listOf("stop=2m", "play=3m"), orderData())

        tracker.registerAdditionalDataKey("user")
        tracker.setAdditionalData("user", "u1")
        // setAdditionalData on a key that was never registered is ignored.
        tracker.setAdditionalData("ghost", "ignored")
        assertEquals(setOf(mapOf("user" to "u1")), additionalData())
    }

    @Test
    fun clearsValuesEntriesAndSingleKeys() {
        tracker.registerAdditionalDataKey("user")
        tracker.registerAdditionalDataKey("device")
        tracker.setAdditionalData("user", "u1")
        tracker.setAdditionalData("device", "tv")
        tracker.addOrderData("seek", "1m")

        // Clearing a registered key resets its value to "not set". Clearing the unknown key
        // quality adds it with "not set", which makes three keys.
        tracker.clearDataForKey("user")
        tracker.clearDataForKey("quality")
        assertEquals(setOf(mapOf("user" to "not set"), mapOf("device" to "tv"), mapOf("quality" to "not set")), additionalData())

        // clearTrackData empties the order list but keeps all three keys.
        tracker.clearTrackData()
        assertEquals(emptyList<String>(), orderData())
        assertEquals(3, additionalData().size)

        tracker.setAdditionalData("device", "tv")
        tracker.addOrderData("stop", "2m")
        // clearAdditionalDataValues resets every value and leaves the order entries in place.
        tracker.clearAdditionalDataValues()
        assertEquals(listOf("stop=2m"), orderData())
        assertTrue(additionalData().all { it.values.single() == "not set" })

        tracker.setAdditionalData("device", "tv")
        // clearAllData empties the order list and resets every value, and the keys stay
        // registered.
        tracker.clearAllData()
        assertEquals(emptyList<String>(), orderData())
        assertTrue(additionalData().all { it.values.single() == "not set" })
    }
}
