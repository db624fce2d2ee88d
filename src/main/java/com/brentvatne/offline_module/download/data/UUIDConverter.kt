/*
 * Room converters between a UUID and its string form; fromUUID passes null through.
 */
package com.brentvatne.offline_module.download.data

import androidx.room.TypeConverter
import java.util.UUID

class UUIDConverter {
    @TypeConverter
    fun fromUUID(value: UUID?): String? {
        return value?.toString()
    }

    @TypeConverter
    fun toUUID(value: String?): UUID {
        return UUID.fromString(value)
    }
}
