/*
 * Builds the Video rows the offline-module tests store. The expiry is counted from the current
 * time, the download date is fixed, and both job ids are fresh random UUIDs unless given. The two
 * format entries name track 1 of group 0 and track 0 of group 1, both in period 0.
 */
package com.brentvatne.testing

import com.brentvatne.offline_module.download.model.Video
import java.util.Date
import java.util.UUID

/**
 * 24 × 3600 × 1000 = 86,400,000 ms, kept as a Long so multiples such as 30 * DAY_MS stay in range.
 */
const val DAY_MS = 24L * 3600 * 1000

/** A stored video as CompletionListener writes it; its format list names the first video and audio tracks. */
fun storedVideo(
    url: String,
    id: String = "asset-1",
    userId: String = "user-1",
    expiresInMs: Long = 30 * DAY_MS,
    renewalJobId: UUID = UUID.randomUUID(),
    terminationJobId: UUID = UUID.randomUUID(),
) = Video(
    url, "name of $url", id, byteArrayOf(4, 2), Date(System.currentTimeMillis() + expiresInMs), Date(1_700_000_000_000),
    renewalJobId, terminationJobId, 800_000,
    listOf(
        """{"periodIndex":0,"groupIndex":0,"trackIndex":1,"bitrate":800000,"width":1280,"height":720,"type":"Video"}""",
        """{"periodIndex":0,"groupIndex":1,"trackIndex":0,"bitrate":128000,"width":-1,"height":-1,"type":"Audio"}"""),
    userId, "{\"asset\":1}", "{\"root\":1}", null,
)
