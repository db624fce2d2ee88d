/*
 * Tests DataTrackerService, whose keys must be registered before track or addAdditionalData store
 * anything. Each tracked key keeps only its newest entries up to the limit it was registered with.
 * getData prints the additional data first and then the tracked entries in time order. The entries
 * helper pulls "key --- value" pairs out of that text with a regex, and trackLater spaces the
 * calls out so their timestamps differ. Each test expects the tracker to start with no keys.
 */
package com.brentvatne.error_tracker

import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.DataTrackerService
import com.brentvatne.error_tracker.data_tracker.util.formaters.default_tracker.DateFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTrackerServiceTest {
    private val tracker = DataTrackerService.getInstance()

    /** The entries of getData's text, as "key --- value", in the order printed. */
    private fun entries(): List<String> = Regex("\n(\\S+) \\d\\d:\\d\\d:\\d\\d --- (\\S+) ")
        .findAll(tracker.getData(DateFormatter())).map { "${it.groupValues[1]} --- ${it.groupValues[2]}" }.toList()

    /**
     * The 3 ms pause before each track call gives every entry a later timestamp than the one
     * before it, so the time order in getData follows the call order.
     */
    private fun trackLater(key: String, data: String): Boolean {
        Thread.sleep(3)
        return tracker.track(key, data)
    }

    @Test
    fun keepsTheNewestEntriesOfEachKeyInTimeOrderWithAdditionalData() {
        // registerTrackKey returns false for a new key and true for one already registered. The
        // limit of the first registration stays in force: with 2, not 5, the three seeks below
        // lose s1.
        assertFalse(tracker.registerTrackKey("seek", 2))
        assertTrue(tracker.registerTrackKey("seek", 5))
        assertFalse(tracker.registerTrackKey("state", 3))
        // Both keys are registered but only user gets a value, so device prints as "not set".
        tracker.registerAdditionalDataKey("user")
        tracker.registerAdditionalDataKey("device")
        assertTrue(tracker.addAdditionalData("user", "u1"))

        assertTrue(trackLater("seek", "s1"))
        assertTrue(trackLater("state", "ready"))
        assertTrue(trackLater("seek", "s2"))
        assertTrue(trackLater("seek", "s3"))

        // The state entry was tracked between s1 and s2. With s1 evicted by the limit of 2, it
        // comes first.
        assertEquals(listOf("state --- ready", "seek --- s2", "seek --- s3"), entries())
        val text = tracker.getData(DateFormatter())
        // The full text is passed as the message so that a failure shows what getData printed.
        assertTrue(text, text.startsWith("additional info: {") && "user=u1" in text && "device=not set" in text)
    }

    @Test
    fun unregisteredKeysStoreNothing() {
        // Neither key is registered in this test, so both calls return false and store nothing.
        assertFalse(tracker.track("seek", "s1"))
        assertFalse(tracker.addAdditionalData("user", "u1"))
        // With no keys at all, getData prints both parts empty.
        assertEquals("additional info: {} trackedData: []", tracker.getData(DateFormatter()))
    }

    @Test
    fun clearEmptiesValuesButKeepsKeysWhileClearKeysDropsThem() {
        tracker.registerTrackKey("seek", 2)
        tracker.registerAdditionalDataKey("user")
        tracker.track("seek", "s1")
        tracker.addAdditionalData("user", "u1")

        // clear empties the values but keeps the registrations. user still prints as "not set",
        // and seek accepts a new entry at once.
        tracker.clear()
        assertEquals("additional info: {user=not set} trackedData: []", tracker.getData(DateFormatter()))
        assertTrue(tracker.track("seek", "s2"))
        assertEquals(listOf("seek --- s2"), entries())

        // clearKeys drops the registrations themselves, so both calls fail and getData is back to
        // its empty form.
        tracker.clearKeys()
        assertFalse(tracker.track("seek", "s3"))
        assertFalse(tracker.addAdditionalData("user", "u2"))
        assertEquals("additional info: {} trackedData: []", tracker.getData(DateFormatter()))
    }
}
