/*
 * Keeps only the header values whose longest digit run is exactly three, joining several matches
 * under one header name with ", " and leaving out names that have no match.
 */
package com.mirelor.tv.player.ui.helpers.use_case

import javax.inject.Inject

class GetPotentialCodeResponse @Inject constructor() {

    operator fun invoke(responseHeaders: Map<String, List<String>>): Map<String, String> {
        val potentialResponseCodeHeaders = mutableMapOf<String, String>()

        responseHeaders.forEach { (key, stringList) ->
            stringList.forEach { value ->
                if (!couldBeResponseCode(value)) return@forEach

                // The first match is stored as it is and later ones are appended, so the values
                // keep their list order.
                potentialResponseCodeHeaders[key] = potentialResponseCodeHeaders[key]
                    ?.let { "$it, $value" }
                    ?: value
            }
        }

        return potentialResponseCodeHeaders
    }

    /**
     * Значение может быть кодом ответа, если самая длинная серия цифр в нём равна трём
     */
    private fun couldBeResponseCode(value: String): Boolean {
        var streak = 0
        var huge_streak = 0

        value.forEach {
            streak = if (it.isDigit()) streak + 1 else 0

            if (streak > huge_streak) huge_streak = streak
        }

        // For example, "HTTP 404" peaks at 3 and passes, while "2024" peaks at 4 and "v1.2" at 1,
        // so both fail.
        return huge_streak == 3
    }
}
