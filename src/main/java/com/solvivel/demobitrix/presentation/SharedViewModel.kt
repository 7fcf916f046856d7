package com.solvivel.demobitrix.presentation

import androidx.lifecycle.ViewModel
import com.solvivel.demobitrix.data.remote.MainAppTestApi
import app.data.SharedPrefManager
import io.realm.kotlin.Realm

class SharedViewModel(
    private val realm: Realm,
    private val apiService: MainAppTestApi,
    private val sharedPref: SharedPrefManager
) : ViewModel() {

    /**
     * Held as a string, starting at "0".
     */
    var currentBannerIndex = "0"
}
