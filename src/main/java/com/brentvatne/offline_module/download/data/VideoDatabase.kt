/*
 * Room database that holds the Video entity table and exposes it through VideoDao at schema
 * version 4. One instance is built lazily with double-checked locking over a volatile field, from
 * the application context. Three migrations carry older files forward from version 1 by adding
 * columns to video_info. Type converters let UUID, Date and string-list fields be stored.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context
import android.database.SQLException
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brentvatne.offline_module.download.data.converters.StringListConverter
import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.VideoDao

@Database(entities = [Video::class], version = 4, exportSchema = false)
@TypeConverters(UUIDConverter::class, DateConverter::class, StringListConverter::class)
abstract class VideoDatabase : RoomDatabase() {

    abstract fun videoDao(): VideoDao

    companion object {
        @Volatile
        private var INSTANCE: VideoDatabase? = null

        /**
         * Adds bitrate with a default of 0 so existing rows satisfy NOT NULL. A SQLException is
         * logged and the migration returns normally, so Room goes on opening the database.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL(
                        "ALTER TABLE video_info " + "ADD COLUMN bitrate INTEGER NOT NULL DEFAULT 0"
                    )
                } catch (e: SQLException) {
                    Log.e("MIGRATION", "MIGRATION_ERROR", e)
                }
            }
        }

        /**
         * Adds two text columns with empty-string defaults so rows from version 2 stay valid under
         * NOT NULL. Both statements share one try, so a failure in the first skips the second.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL(
                        "ALTER TABLE video_info " + "ADD COLUMN formatDataJsonList TEXT NOT NULL DEFAULT ''"
                    )
                    database.execSQL(
                        "ALTER TABLE video_info " + "ADD COLUMN userId TEXT NOT NULL DEFAULT ''"
                    )
                } catch (e: SQLException) {
                    Log.e("MIGRATION", "MIGRATION_ERROR", e)
                }
            }
        }
        /**
         * assetJson is NOT NULL and gets an empty default, while rootAssetJson and image are
         * nullable, so old rows hold NULL in them.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL(
                        "ALTER TABLE video_info " + "ADD COLUMN assetJson TEXT NOT NULL DEFAULT '' "
                    )
                    database.execSQL(
                        "ALTER TABLE video_info " + "ADD COLUMN rootAssetJson TEXT DEFAULT NULL "
                    )
                    database.execSQL(
                        "ALTER TABLE video_info " + "ADD COLUMN image TEXT DEFAULT NULL"
                    )
                } catch (e: SQLException) {
                    Log.e("MIGRATION", "MIGRATION_ERROR", e)
                }
            }
        }

        /**
         * A version 1 file runs the 1→2, 2→3 and 3→4 migrations in that order. If a file's version
         * has no migration path to 4, Room throws when the database is first opened. The
         * application context keeps the singleton from holding on to an Activity.
         */
        operator fun get(context: Context): VideoDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, VideoDatabase::class.java, "word_database"
                ).addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).addMigrations(MIGRATION_3_4).build().also {
                    INSTANCE = it
                }
            }
        }
    }
}
