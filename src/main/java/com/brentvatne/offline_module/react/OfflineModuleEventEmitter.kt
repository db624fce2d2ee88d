package com.brentvatne.offline_module.react

import com.brentvatne.offline_module.download.model.js_communication.DownloadErrorInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Компонент для отсылки event в JavaScript код react-native приложения
 *
 * @property reactContext контекст react-native приложения
 * @constructor Создает экземпляр класса в единственном экземпляре
 */
class OfflineModuleEventEmitter private constructor(
    val reactContext: ReactContext
) {

    /**
     * Obtained once in init, so every event goes through the emitter of the context that built the
     * singleton.
     */
    private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter

    /**
     * Инициализация компонентов класса
     */
    init {
        eventEmitter = reactContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
    }

    /**
     * Отправляет во фронт событие об ошибке загрузки
     * @param errorInfo - данные об ошибке
     * @return true, если событие отправлено
     */
    fun sendDownloadErrorEvent(
        errorInfo: DownloadErrorInfo
    ) : Boolean {
        val response = errorInfo.asJson()
        // A null asJson() result suppresses the event, and the caller gets false. The JSON text
        // itself is not sent; only the type, assetId and assetName fields are.
        if (response != null) {
            val argumentsMap = Arguments.createMap().apply {
                putString(ArgumentsKey.ERROR_TYPE, errorInfo.type)
                putString(ArgumentsKey.ASSET_ID, errorInfo.assetId)
                putString(ArgumentsKey.ASSET_NAME, errorInfo.assetName)
            }
            emitEvent(argumentsMap)
            return true
        }
        return false
    }

    /**
     * Вызывает отправку кода ошибки загрузки контента во фронт
     * @param assetId [String] айди ассета который нужно скачивать
     * @param errorMessage [String] сообщение об ошибке
     * @param assetName [String] имя ассета
     */
    fun sendDownloadRequestError(assetId: String, errorMessage: String, assetName: String) {
        val argumentsMap = Arguments.createMap().apply {
            // This uses ArgumentsValues' "networkError", not ErrorTypes.ERROR_TYPE_NETWORK
            // ("lostInternetConnection"). JS receives the former.
            putString(ArgumentsKey.ERROR_TYPE, ArgumentsValues.VALUE_ERROR_TYPE_NETWORK)
            putString(ArgumentsKey.ASSET_ID, assetId)
            putString(ArgumentsKey.MESSAGE, errorMessage)
            putString(ArgumentsKey.ASSET_NAME, assetName)
        }
        emitEvent(argumentsMap)
    }

    /**
     * The event carries no assetId or assetName, only the type and message.
     */
    fun sendDownloadUnknownError(message: String) {
        val argumentsMap = Arguments.createMap().apply {
            putString(ArgumentsKey.ERROR_TYPE, ErrorTypes.ERROR_TYPE_UNKNOWN)
            putString(ArgumentsKey.MESSAGE, message)
        }
        emitEvent(argumentsMap)
    }

    /**
     * The event carries no message field.
     */
    fun sendLicenseExpiredEvent(assetId: String, assetName: String) {
        val argumentsMap = Arguments.createMap().apply {
            putString(ArgumentsKey.ERROR_TYPE, ErrorTypes.ERROR_TYPE_LICENSE)
            putString(ArgumentsKey.ASSET_ID, assetId)
            putString(ArgumentsKey.ASSET_NAME, assetName)
        }
        emitEvent(argumentsMap)
    }

    /**
     * Отправка события во фронт-код
     * @param argumentsMap [WritableMap] параметры
     */
    private fun emitEvent(argumentsMap: WritableMap) {
        // Every error kind shares the one "downloadError" event name, so JS must branch on the
        // errorType field.
        eventEmitter.emit(
            EmitterNames.NAME_DOWNLOAD_ERROR,
            argumentsMap
        )
    }

    /**
     * Статические компоненты и переменный класс
     */
    companion object {
        /**
         * Одноэкземплярный объект класса
         */
        private var singleton: OfflineModuleEventEmitter? = null

        /**
         * Возвращает одноэкземплярный объект класса
         * @param context [ReactContext]
         */
        fun getSingleton(context: ReactContext): OfflineModuleEventEmitter {
            // A recreated React context gets a new emitter, so events reach the running JS app. The
            // check-then-set is not synchronized.
            return if (singleton?.reactContext == context) {
                singleton!!
            } else {
                singleton = OfflineModuleEventEmitter(context)
                singleton!!
            }
        }

        /**
         * Внутренние классы
         */
        private object EmitterNames {
            /**
             * Имя эмиттера ошибки
             */
            const val NAME_DOWNLOAD_ERROR = "downloadError"
        }

        /**
         * Внутренний класс описывающий типы ошибки которые возвращает эмиттер
         */
        object ErrorTypes {
            /**
             * Отсутствие интернета
             */
            const val ERROR_TYPE_NETWORK = "lostInternetConnection"

            /**
             * Срок действия лицензии истек
             */
            const val ERROR_TYPE_LICENSE = "licenseExpired"

            /**
             * Ошибка памяти
             */
            const val ERROR_TYPE_MEMORY = "memoryError"

            /**
             * Неизвестная ошибка
             */
            const val ERROR_TYPE_UNKNOWN = "unknown"
        }

        /**
         * Параметры эмиттера
         */
        private object ArgumentsKey {
            /**
             * Тип ошибки
             */
            const val ERROR_TYPE = "errorType"

            /**
             * Айди контента который пытался скачиваться
             */
            const val ASSET_ID = "assetId"

            /**
             * Сообщение об ошибке
             */
            const val MESSAGE = "message"

            /**
             * Имя файла к которому произошла ошибка
             */
            const val ASSET_NAME = "assetName"
        }

        /**
         * Значения параметров эмитера
         */
        private object ArgumentsValues {
            /**
             * Ошибка при работе с сетью
             */
            const val VALUE_ERROR_TYPE_NETWORK = "networkError"
        }
    }
}
