package com.brentvatne.testing

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.concurrent.TimeUnit

/**
 * The content server on 127.0.0.1: the DASH manifest the tests ship, a manifest without tracks,
 * and small files under /files/, sent slowly enough to watch them download; anything else is 404.
 */
fun contentServer(): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl!!.encodedPath
            return when {
                path.endsWith("manifest.mpd") -> MockResponse().setBody(
                    Buffer().readFrom(javaClass.getResourceAsStream("/dash/manifest.mpd")!!))
                path.endsWith("empty.mpd") -> MockResponse().setBody(
                    """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S">""" +
                        """<Period id="0" duration="PT10S"/></MPD>""")
                // 4096 bytes at 1024 bytes per 100 ms take about 400 ms, long enough to see the
                // progress notification.
                path.startsWith("/files/") -> MockResponse().setBody(Buffer().write(ByteArray(4096) { it.toByte() }))
                    .throttleBody(1024, 100, TimeUnit.MILLISECONDS)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
    // Port 0 takes any free port; callers get the real address from server.url.
    start(java.net.InetAddress.getByName("127.0.0.1"), 0)
}
