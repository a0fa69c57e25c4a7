package com.calneno.webservice.response

/**
 * fileName is the country shown in the list, flag the URL of its flag image, profileName the .ovpn
 * file's name on the server and credentials the Base64 of "username:password".
 */
data class OVPNFileResponse(
    val fileName: String?,
    val flag: String?,
    val profileName: String?,
    val credentials: String?
)
