/*
 * Application subclass whose onCreate only defers to the framework; also holds a calledOnce flag.
 */
package com.calneno

import android.app.Application

class App : Application() {

    companion object {
        var calledOnce = false
    }

    override fun onCreate() {
        super.onCreate()
    }
}
