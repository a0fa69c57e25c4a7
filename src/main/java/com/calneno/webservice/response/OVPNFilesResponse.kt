/*
 * The file list together with a version string; Gson leaves either one null when the JSON omits
 * it.
 */
package com.calneno.webservice.response

data class OVPNFilesResponse(val version: String?, val files: List<OVPNFileResponse>?)
