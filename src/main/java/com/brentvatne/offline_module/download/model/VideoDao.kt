/*
 * Room queries over the video table, which run on whatever thread calls them.
 */
package com.brentvatne.offline_module.download.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface VideoDao {
    @Query("SELECT * FROM video")
    fun listAll(): List<Video>

    @Query("SELECT * FROM video where userId = :userId")
    fun listAllForUserWithId(userId: String): List<Video>

    /**
     * Returns null when no row has this url; as an operator it can be called as dao[url].
     */
    @Query("SELECT * FROM video where url = :url")
    operator fun get(url: String): Video?

    @Query("DELETE FROM video WHERE url = :url")
    fun deleteByUrl(url: String)

    /**
     * id is not the primary key, so every row sharing this id is removed.
     */
    @Query("DELETE FROM video WHERE id = :id")
    fun deleteById(id: String)

    /**
     * REPLACE means inserting a url that already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(video: Video)

    @Update
    fun update(video: Video)
}
