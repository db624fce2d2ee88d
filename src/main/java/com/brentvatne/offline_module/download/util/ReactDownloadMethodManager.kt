package com.brentvatne.offline_module.download.util

import android.content.Context
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.model.Downloader
import com.brentvatne.offline_module.download.model.VideoRemover
import com.facebook.react.bridge.Promise

/**
 * Класс, который предоставляет методы для управления скачиванием контента из React Native
 */
class ReactDownloadMethodManager private constructor() {

    /**
     * Метод предназначен для принудительной остановки скачивания и его удаления
     * @param videoUrl адрес видео
     * @param promise [Promise] получатель результата операции
     * @param reactApplicationContext [Context] контекст React Native
     */
    fun foreStopDownloading(videoUrl: String, promise: Promise?, reactApplicationContext: Context) {
        // The downloader is fetched before the registry entry is deleted, because once the entry
        // is deleted it can no longer be looked up and stopped.
        val downloader: Downloader? = ForceStopDownloadingHelper.getDownloader(videoUrl)
        ForceStopDownloadingHelper.deleteDownloader(videoUrl)
        // Null when no downloader is registered for this URL; stopping is skipped, but removal
        // below still runs.
        downloader?.forceStop()
        val result = VideoRemover(reactApplicationContext).forceStop(videoUrl)
        // A null promise means the caller wants no result. The removal still happens.
        promise?.resolve(result)
    }

    /**
     * Метод для остановки всех загрузчиков, без удаления их
     */
    fun stopAllDownloads(reactApplicationContext: Context){
        val videoRemover = VideoRemover(reactApplicationContext)
        videoRemover.forceStopAll()
    }

    companion object {

        /**
         * Внутренняя переменная хранилища [ReactDownloadMethodManager]
         */
        private val instance: ReactDownloadMethodManager? = null

        /**
         * Возвращает экземпляр класса [ReactDownloadMethodManager]
         */
        fun getSingletonInstance(): ReactDownloadMethodManager {
            // instance is a val that is never assigned, so this always builds a new manager on
            // every call.
            return if (instance != null) {
                instance
            } else {
                ReactDownloadMethodManager()
            }
        }
    }
}
