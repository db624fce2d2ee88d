package com.brentvatne.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.Executors

/** Runs the main looper's due tasks until the condition holds, as the app's main thread would. */
fun idleUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Robolectric's main looper runs posted tasks only when idled, so every pass runs them
        // before testing the condition.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

private val background = Executors.newCachedThreadPool()

/** Runs the block on a background thread, as the React Native module calls the library, and returns its result. */
fun <T> offMain(block: () -> T): T {
    val result = background.submit(block)
    // Waiting through idleUntil rather than get keeps the main looper running, so a block that
    // waits on a main-thread task can't deadlock.
    idleUntil("a call off the main thread") { result.isDone }
    return result.get()
}

/** Starts WorkManager as the app's startup provider would; Robolectric doesn't merge it. */
fun startWorkManager(context: Context) {
    // WorkManager.initialize throws when called twice, and every test instance calls this.
    if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
}

/** A network that is up and validated, as a connected device has and Requirements.NETWORK asks. */
fun connectNetwork(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
