package com.brentvatne.offline_module.download.util

class TimeCounter {

    /**
     * Конвертирует дни в миллисекунды
     * @param days значение в днях
     * @return значение в миллисекундеах
     */
    fun daysToMilliseconds(days: Int): Long {
        // The 24L literal forces Long arithmetic before Int overflow. For example, 30 days gives 2
        // 592 000 000, which is above Int.MAX_VALUE.
        return days * 24L * 3600L * 1000L
    }

    /**
     * Конвертирует из секунд в милисекунды
     * @param seconds значение в секундах
     * @return значение в миллисекундах
     */
    fun secondsToMillis(seconds: Long): Long {
        // 5 seconds gives 5000. Values above Long.MAX_VALUE / 1000 wrap silently.
        return seconds * 1000L
    }
}
