/*
 * Tests the login screen under Robolectric against an ApiServer on port(0). A valid PIN opens home
 * with is_from_login true; a rejected one stays on the server's message and removes the stored
 * PIN; a blank one is refused on the field; and with no network the user gets a toast. The
 * activity is built in a field initializer, so it is already resumed when each test starts.
 */
package com.calneno

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.calneno.apiserver.ApiServer
import com.calneno.app.R
import com.calneno.tpui.login.LoginActivity
import com.calneno.tpui.tphome.CalneNoActivity
import com.calneno.util.SharedPrefUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Declared before login, so the server is up by the time the screen is built.
     */
    private val server = ApiServer(port(0))
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @After
    fun stopServer() = server.stop()

    private fun logIn(pin: String) {
        login.findViewById<EditText>(R.id.pinEditText).setText(pin)
        login.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun validPinOpensHome() {
        logIn("1234")
        waitFor { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(CalneNoActivity::class.java.name, next.component!!.className)
        // A default of false means this assert passes only if home was told it came from login.
        assertTrue(next.getBooleanExtra("is_from_login", false))
        assertTrue(SharedPrefUtil.getLoggedInStatus(context))
    }

    @Test
    fun rejectedPinStaysWithServerMessage() {
        logIn("9999")
        // This text is the server's answer for 9999, not a string from the app's resources.
        waitFor { ShadowToast.getTextOfLatestToast() == "PIN not found" }
        assertFalse(login.isFinishing)
        assertFalse(SharedPrefUtil.getLoggedInStatus(context))
        // The PIN that logIn saved is gone after the rejection.
        assertNull(SharedPrefUtil.getPin(context))
    }

    @Test
    fun emptyPinIsRefusedOnTheField() {
        logIn(" ")
        assertEquals(login.getString(R.string.error_empty_pin), login.findViewById<EditText>(R.id.pinEditText).error)
        // A blank PIN never reaches the preferences.
        assertNull(SharedPrefUtil.getPin(context))
    }

    @Test
    fun offlineAsksForAConnection() {
        // With no active network, hasInternetConnection reports offline.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        logIn("1234")
        // This runs the main looper's pending work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(login.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
    }
}
