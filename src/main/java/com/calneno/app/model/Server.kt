/*
 * One listed VPN server with its profile path and login; isConnected sits outside the constructor,
 * so equality ignores it.
 */
package com.calneno.app.model

data class Server(
    val country: String?,
    val flagUrl: String?,
    val filePath: String,
    val username: String,
    val password: String
) {
    var isConnected = false
}
