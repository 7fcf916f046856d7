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
     * The last code the scanner read, for the main screen to open; "0" while there is none.
     */
    var scannedBarcode = "0"
}
