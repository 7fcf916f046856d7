/*
 * Sets up the process at startup by storing this instance in a private companion field and then
 * installing Timber's debug logging tree.
 */
package com.solvivel.demobitrix

import android.app.Application
import base.BaseApplication
import app.data.SharedPrefManager
import timber.log.Timber

class MiniApplication : BaseApplication() {

    companion object {
        private lateinit var appInstance: Application

    }

    /**
     * Because this is lateinit, reading it before something assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPref: SharedPrefManager


    override fun onCreate() {
        super.onCreate()
        appInstance = this

        Timber.plant(Timber.DebugTree())
    }


}
