package com.zenvizo.xtreamproiptv.player

import android.app.Application
import android.content.Context

/** The app's Application; the context-free helpers (settings, account, toasts) use the context it holds. */
class DemoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        @JvmStatic
        lateinit var app: DemoApplication
            private set

        @JvmStatic
        fun getInstance(context: Context): DemoApplication = context.applicationContext as DemoApplication
    }
}
