/*
 * Eight threads are held at a barrier so that they call CacheProvider.get at the same moment, and
 * the test passes only if all of them receive the same cache instance.
 */
package com.brentvatne.offline_module

import com.brentvatne.offline_module.download.data.CacheProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CacheProviderTest {
    @Test
    fun threadsAskingAtOnceShareOneCache() {
        val app = RuntimeEnvironment.getApplication()
        // The barrier opens once all eight tasks are waiting, so their get calls overlap.
        val together = CyclicBarrier(8)
        val threads = Executors.newFixedThreadPool(8)
        val caches = List(8) { threads.submit(Callable { together.await(); CacheProvider.get(app) }) }.map { it.get() }
        // A set of the results has size one only if every call returned the same object.
        assertEquals(1, caches.toSet().size)
    }
}
