package com.calneno

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calneno.apiserver.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Not a test: the README's start command. With the API server stand-in on the first URL, starts the
 * launcher activity as a user does, follows the screens it opens and prints the one it stays on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ApiServer(port(0))
        var activity = startLauncher(grant = true)
        while (true) {
            // Two seconds lets delayed starts, such as the splash delay, and server replies
            // arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Stops at the first screen that starts no other.
            val next = shadowOf(activity).nextStartedActivity ?: break
            val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // Built from the started intent, so its extras reach the next screen.
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
        println("Screen: ${activity.javaClass.name}")
        describe(activity.window.decorView)
        server.stop()
    }

    private fun describe(view: View) {
        // Only text views are printed; containers are walked for their children.
        if (view is TextView) println("  ${view.javaClass.simpleName}: text \"${view.text}\", hint \"${view.hint ?: ""}\"")
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
    }
}
