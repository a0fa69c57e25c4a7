package com.calneno.app

/**
 * Written by hand: no Android build generates it here. API_URLS are the API server's mirrors in
 * the order the app rotates through them; they point at the server stand-in on this machine.
 */
object BuildConfig {
    /**
     * The map keeps insertion order, so the order written here is the order names are listed and
     * URLs rotated.
     */
    @JvmField
    val API_URLS: LinkedHashMap<String, String> = linkedMapOf(
        "Main server" to "http://localhost:18081/",
        "Mirror 1" to "http://localhost:18082/",
        "Mirror 2" to "http://localhost:18083/"
    )
}
