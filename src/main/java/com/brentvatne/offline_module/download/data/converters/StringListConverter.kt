/*
 * Converts a list of strings to a JSON array string and back for Room, building a new Moshi
 * adapter on every call. Text that fails to parse, or that parses to JSON null, becomes an empty
 * list instead of an exception.
 */
package com.brentvatne.offline_module.download.data.converters

import android.util.Log
import androidx.room.TypeConverter
import com.brentvatne.offline_module.download.Constant
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class StringListConverter {

    @TypeConverter
    fun fromString(value: String): List<String> {
        val adapter = getStringJsonAdapter()
        // For example ["a","b"] yields listOf("a","b"). Malformed text throws inside the adapter
        // and lands in the catch, so it yields an empty list; the input stays unchanged in the
        // database.
        return try {
            adapter.fromJson(value)
                ?: throw java.lang.Exception("converted json is null")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.d(Constant.TAG, "error during converting json list: $e")
            emptyList()
        }
    }

    @TypeConverter
    fun fromList(stringList: List<String>): String =
        getStringJsonAdapter().toJson(stringList)

    private fun getStringJsonAdapter(): JsonAdapter<List<String>> {
        val type = Types.newParameterizedType(
            MutableList::class.java,
            String::class.java
        )
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        return moshi.adapter(type)
    }
}
