package com.brentvatne.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Класс для получения информации о соединении
 * @param context контекст
 * @constructor Задает контекст приложения
 */
class NetworkInfo(private val context: Context) {

    /**
     * Проверка наличия интернета
     * @return true - если имеется интернет или проверка завершилась ошибкой, в другом случае false
     */
    fun isNetworkAvailable(): Boolean {
        return try {
            // Any failure, such as a missing service or permission, is treated as connected, so
            // callers do not block on a failed check.
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // A null activeNetworkInfo means there is no active network, which gives false.
            networkInfo != null && networkInfo.isConnected
        } catch (e: Throwable) {
            true
        }
    }

}
