/*
 * Checks where the launcher goes, with the permission granted or denied through startLauncher's
 * grant flag. Logged in, it goes straight to home with is_from_login false. Logged out, it opens
 * login after exactly 500 ms. Denied, it shows an error toast and the splash closes.
 */
package com.calneno

import android.os.Looper
import com.calneno.app.R
import com.calneno.tpui.login.LoginActivity
import com.calneno.tpui.tphome.CalneNoActivity
import com.calneno.util.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun loggedInOpensHome() {
        SharedPrefUtil.putLoggedInStatus(context, true)
        // The clock is not advanced here: home must already have started by the time startLauncher
        // returns.
        val splash = startLauncher(grant = true)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(CalneNoActivity::class.java.name, next.component!!.className)
        // A default of true means the assert fails if the extra is missing, so false must be set
        // explicitly.
        assertFalse(next.getBooleanExtra("is_from_login", true))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun notLoggedInOpensLoginAfterDelay() {
        val splash = startLauncher(grant = true)
        // At 499 ms nothing has started; one more millisecond reaches 500 and login starts, which
        // pins the delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedShowsErrorAndCloses() {
        val splash = startLauncher(grant = false)
        // The error toast is checked before the finish, and both must happen without any advance
        // of the clock.
        assertEquals(splash.getString(R.string.error_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(splash.isFinishing)
    }
}
