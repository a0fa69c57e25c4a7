package com.calneno

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.calneno.app.BuildConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Throws ClassCastException if the test application is not an App.
 */
val context: App get() = RuntimeEnvironment.getApplication() as App

val urls = BuildConfig.API_URLS.values.toList()

fun port(index: Int) = URL(urls[index]).port

/**
 * Runs the main looper until the condition holds: network answers come on other threads.
 */
fun waitFor(condition: () -> Boolean) {
    // Ten-second deadline; the condition is tested before the first sleep, so one that already
    // holds returns at once.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        // Runs tasks posted to the main looper, so callbacks handed over from network threads run
        // here.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Starts the manifest's launcher activity and answers its permission request as a user does.
 */
fun startLauncher(grant: Boolean): Activity {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(launcher, intent).setup().get()
    val request = shadowOf(activity).lastRequestedPermission
    shadowOf(activity).nextStartedActivity // the system's permission dialog, answered here
    // Granted before the callback, so permission checks made inside it already see the grant.
    if (grant) shadowOf(context).grantPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every requested permission gets the same answer.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { result })
    return activity
}
