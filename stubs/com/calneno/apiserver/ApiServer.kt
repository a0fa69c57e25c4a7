/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this machine
 * that computes its answers from the data in its folder: pins.txt (a PIN and its expiry date, or
 * "blocked", a line each) and profiles/ (.ovpn files whose "# country", "# flag" and "# auth
 * username:password" lines describe them), with the flag images in flags/.
 */
package com.calneno.apiserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import java.util.zip.CRC32

class ApiServer(port: Int, private val dataDir: File = File("stubs/data")) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val gson = Gson()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val pin = exchange.requestURI.query.orEmpty().substringAfter("pin=")
            val body = when {
                path == "/checkPin" -> gson.toJson(mapOf("data" to checkPin(pin))).toByteArray()
                path == "/logout" -> gson.toJson(mapOf("data" to
                    if (pin in pins()) "Logged out successfully" else "PIN not found")).toByteArray()
                path == "/files" -> gson.toJson(files("http://${exchange.requestHeaders.getFirst("Host")}/")).toByteArray()
                path.startsWith("/profiles/") || path.startsWith("/flags/") ->
                    File(dataDir, path).takeIf { it.isFile }?.readBytes()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun pins() = File(dataDir, "pins.txt").readLines().associate { it.substringBefore(' ') to it.substringAfter(' ') }

    private fun checkPin(pin: String): String {
        val expiry = pins()[pin] ?: return "PIN not found"
        return when {
            expiry == "blocked" -> "PIN is blocked"
            LocalDate.parse(expiry) < LocalDate.now() -> "Pin expired"
            else -> expiry
        }
    }

    /**
     * The version is a checksum of the profiles, so it changes whenever they do.
     */
    private fun files(baseUrl: String): Map<String, Any> {
        val profiles = File(dataDir, "profiles").listFiles()!!.sorted()
        val checksum = CRC32()
        return mapOf("files" to profiles.map { profile ->
            val text = profile.readText()
            checksum.update((profile.name + text).toByteArray())
            val about = text.lines().filter { it.startsWith("# ") }
                .associate { it.drop(2).substringBefore(' ') to it.drop(2).substringAfter(' ') }
            mapOf(
                "fileName" to about["country"],
                "flag" to baseUrl + "flags/" + about["flag"],
                "profileName" to profile.name,
                "credentials" to Base64.getEncoder().encodeToString(about["auth"]!!.toByteArray())
            )
        }, "version" to checksum.value.toString(16))
    }
}
