/*
 * Each getter and setter reads or writes one key of the same private preferences file. Writes go
 * through apply, so they return before anything reaches disk, while later reads in the process
 * already see them. Servers and the files response round-trip through Gson, and getSelectedUrl
 * falls back to the first configured URL.
 */
package com.calneno.util

import android.content.Context
import android.content.SharedPreferences
import com.calneno.app.BuildConfig
import com.calneno.app.model.Server
import com.calneno.webservice.response.OVPNFilesResponse
import com.google.gson.Gson

/**
 * Everything the app keeps between starts, in one preferences file; objects are stored as JSON.
 */
object SharedPrefUtil {
    /**
     * These key names are the stored format: renaming one orphans any value already saved under
     * the old name.
     */
    private const val PIN = "pin"
    private const val LOGGED_IN = "logged_in"
    private const val EXPIRY_DATE = "expiry_date"
    private const val VERSION = "version"
    private const val SELECTED_URL = "selected_url"
    private const val SELECTED_URL_INDEX = "selected_url_index"
    private const val FILES_RESPONSE = "files_response"
    private const val CONNECTED_SERVER = "connected_server"
    private const val LAST_SELECTED_SERVER = "last_selected_server"

    private val gson = Gson()

    /**
     * This runs on every call; the framework keeps one instance per file name, so repeated lookups
     * share the same data.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("calneno", Context.MODE_PRIVATE)

    /**
     * A null value removes the key, as SharedPreferences.Editor.putString does, so
     * putVersion(null) and putLastSelectedServer(null) clear their entries.
     */
    private fun putString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    /**
     * reified T lets T::class.java reach Gson. A missing key yields a null string, and
     * Gson.fromJson returns null for null input, so an unsaved object reads as null.
     */
    private inline fun <reified T> getJson(context: Context, key: String): T? =
        gson.fromJson(prefs(context).getString(key, null), T::class.java)

    fun getPin(context: Context): String? = prefs(context).getString(PIN, null)

    fun putPin(context: Context, pin: String) = putString(context, PIN, pin)

    /**
     * This is false until a login succeeds, and again after clear.
     */
    fun getLoggedInStatus(context: Context) = prefs(context).getBoolean(LOGGED_IN, false)

    fun putLoggedInStatus(context: Context, loggedIn: Boolean) =
        prefs(context).edit().putBoolean(LOGGED_IN, loggedIn).apply()

    fun getExpiryDate(context: Context): String? = prefs(context).getString(EXPIRY_DATE, null)

    fun putExpiryDate(context: Context, expiryDate: String) = putString(context, EXPIRY_DATE, expiryDate)

    fun getVersion(context: Context): String? = prefs(context).getString(VERSION, null)

    fun putVersion(context: Context, version: String?) = putString(context, VERSION, version)

    /**
     * Until a URL is chosen, the first of BuildConfig.API_URLS, at index 1.
     */
    fun getSelectedUrl(context: Context): String =
        prefs(context).getString(SELECTED_URL, null) ?: BuildConfig.API_URLS.values.first()

    fun putSelectedUrl(context: Context, url: String) = putString(context, SELECTED_URL, url)

    /**
     * The index is 1-based and stored apart from the URL, so every writer must set both together;
     * for example, choosing the second URL stores index 2.
     */
    fun getSelectedUrlIndex(context: Context) = prefs(context).getInt(SELECTED_URL_INDEX, 1)

    fun putSelectedUrlIndex(context: Context, index: Int) =
        prefs(context).edit().putInt(SELECTED_URL_INDEX, index).apply()

    fun getOVPNFilesResponse(context: Context): OVPNFilesResponse? = getJson(context, FILES_RESPONSE)

    fun putFilesResponse(context: Context, response: OVPNFilesResponse) =
        putString(context, FILES_RESPONSE, gson.toJson(response))

    /**
     * The server that HomeTest reads back as the connected one after a tap connects.
     */
    fun getServer(context: Context): Server? = getJson(context, CONNECTED_SERVER)

    fun putServer(context: Context, server: Server) = putString(context, CONNECTED_SERVER, gson.toJson(server))

    fun getLastSelectedServer(context: Context): Server? = getJson(context, LAST_SELECTED_SERVER)

    fun putLastSelectedServer(context: Context, server: Server?) =
        putString(context, LAST_SELECTED_SERVER, server?.let { gson.toJson(it) })

    /**
     * Forgets both the connected and the last selected server.
     */
    fun clearSelectedServer(context: Context) =
        prefs(context).edit().remove(CONNECTED_SERVER).remove(LAST_SELECTED_SERVER).apply()

    /**
     * Removes every key, PIN and login flag included; afterwards getSelectedUrl falls back to the
     * first URL and getSelectedUrlIndex to 1.
     */
    fun clear(context: Context) = prefs(context).edit().clear().apply()
}
