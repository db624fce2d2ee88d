/*
 * Checks four standalone helpers: VideoErrorManager's no-capabilities test for playback errors,
 * NetworkInfo's connectivity check, RootChecker's root check and JsonConverter's flattening of a
 * JSON object. Connectivity and build properties are set through Robolectric shadows before each
 * call.
 */
package com.brentvatne.error_tracker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.provider.Settings
import com.brentvatne.exoplayer.video.VideoErrorManager
import com.brentvatne.offline_module.download.data.RootChecker
import com.brentvatne.util.NetworkInfo
import com.brentvatne.util.json.JsonConverter
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PlayerChecksTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun noCapabilitiesErrorNeedsADecoderInitCauseAndTheMarker() {
        val format = Format.Builder().setSampleMimeType("video/avc").build()
        val decoderInit = MediaCodecRenderer.DecoderInitializationException(
            format, null, false, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
        // Builds a renderer playback error for the video format with the given cause and format
        // support value.
        fun error(cause: Throwable, support: Int) = ExoPlaybackException.createForRenderer(
            cause, "video", 0, format, support, false, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)

        // The result is true only when the cause is a DecoderInitializationException and the
        // support is FORMAT_EXCEEDS_CAPABILITIES. Changing either one gives false.
        assertTrue(VideoErrorManager.isVideoNoCapabilitiesError(error(decoderInit, C.FORMAT_EXCEEDS_CAPABILITIES)))
        assertFalse(VideoErrorManager.isVideoNoCapabilitiesError(error(decoderInit, C.FORMAT_HANDLED)))
        assertFalse(VideoErrorManager.isVideoNoCapabilitiesError(error(IOException("io"), C.FORMAT_EXCEEDS_CAPABILITIES)))
    }

    @Test
    fun networkIsAvailableOnlyWhenConnected() {
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A connected Wi-Fi network counts as available.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        assertTrue(NetworkInfo(context).isNetworkAvailable())
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED))
        // A disconnected network does not count as available.
        assertFalse(NetworkInfo(context).isNetworkAvailable())
        // With no active network, the check returns false instead of failing.
        connectivity.setActiveNetworkInfo(null)
        assertFalse(NetworkInfo(context).isNetworkAvailable())
    }

    @Test
    fun testKeysMeanRootOnADeviceButNotOnAnEmulator() {
        // The ANDROID_ID and the matching product and hardware values set up a device build. Only
        // the tags change between the first two checks.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        ShadowBuild.setProduct("walleye")
        ShadowBuild.setHardware("walleye")
        ShadowBuild.setTags("release-keys")
        assertFalse(RootChecker(context).isRooted())
        ShadowBuild.setTags("dev,test-keys")
        // test-keys in the build tags mark a rooted device.
        assertTrue(RootChecker(context).isRooted())
        // An emulator product name gives false even though the tags still hold test-keys.
        ShadowBuild.setProduct("sdk_gphone64_arm64")
        assertFalse(RootChecker(context).isRooted())
    }

    @Test
    fun jsonKeysComeBackAsTextAndMalformedJsonAsNull() {
        // Every value comes back as text: the number 1 as "1", the nested object as its raw JSON,
        // and JSON null as "null".
        assertEquals(mapOf("a" to "1", "b" to "x", "c" to "{\"d\":true}", "e" to "null"),
            JsonConverter().getJsonKeyDataAsMap("""{"a":1,"b":"x","c":{"d":true},"e":null}"""))
        // Malformed JSON gives null instead of throwing.
        assertNull(JsonConverter().getJsonKeyDataAsMap("{\"a\":"))
    }
}
