/*
 * Hands the Application to Store.init when the process starts, before any activity or service is
 * created.
 */
package com.renratia.narrator

import android.app.Application
import com.renratia.narrator.data.Store

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
    }
}
