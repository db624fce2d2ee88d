/*
 * Estimates whether the device is rooted from its build tags, a Superuser app file and an su
 * binary.
 */
package com.brentvatne.offline_module.download.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File

class RootChecker(val context: Context) {
    /**
     * Test-keys tags and the su binary count only when the device is not taken for an emulator;
     * the Superuser file counts on any device.
     */
    fun isRooted(): Boolean {
        val isEmulator = isEmulator(context)

        return (!isEmulator && Build.TAGS != null && Build.TAGS.contains("test-keys"))
                || File("/system/app/Superuser.apk").exists() || (!isEmulator && File(
            "/system/xbin/su"
        ).exists())
    }

    @SuppressLint("HardwareIds")
    private fun isEmulator(context: Context): Boolean {
        val androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        return (Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || androidId == null)
    }
}
