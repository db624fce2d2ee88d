package com.brentvatne.util.json

import org.json.JSONObject

class JsonConverter {

    /**
     * Преобразование JSON ключа с данными в HashMap
     * @param json строковый JSON
     * @return [HashMap] пары ключ-значение из JSON или null при ошибке разбора
     */
    fun getJsonKeyDataAsMap(
        json: String
    ): Map<String, String>? {
        return try {
            val map = HashMap<String, String>()
            val jsonObject = JSONObject(json)
            val keys: MutableIterator<String> = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Nested objects, arrays and numbers are stored via toString(). A JSON null
                // becomes the text "null".
                val value: Any = jsonObject.get(key)
                map[key] = value.toString()
            }
            // Malformed JSON, or a JSON array at the top level, yields null instead of an empty
            // map.
            return map
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
