/*
 * Turns each config fetch into one configState value: the stored config on success, or a failure
 * carrying a message and an error type on any exception.
 */
package com.solvivel.demobitrix.presentation.start

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.mapping.replaceConfig
import app.ui.Resource
import com.solvivel.demobitrix.data.local.entity.ConfigEntity
import com.solvivel.demobitrix.data.remote.MainAppTestApi
import io.realm.kotlin.Realm
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * Fetches the config, stores it in Realm in place of the previous one and publishes the result
 * through configState.
 */
class StartViewModel(private val realm: Realm, private val apiService: MainAppTestApi) : ViewModel() {

    enum class ErrorType { NO_INTERNET, SERVER_ERROR, ENGINEERING_WORKS, UNKNOWN }

    /**
     * Idle until the first setUrls call finishes; afterwards it holds the latest outcome.
     */
    val configState = MutableStateFlow<Resource<ConfigEntity, ErrorType>>(Resource.Idle)

    /**
     * The config is fetched from settingsUrl alone; webHost is not needed for that.
     */
    fun setUrls(webHost: String, settingsUrl: String) {
        viewModelScope.launch {
            try {
                val stored = realm.replaceConfig(apiService.getConfig(settingsUrl))
                configState.emit(Resource.Success(stored))
            } catch (e: Exception) {
                // Order matters: the 503 check must come before the general HttpException case. A
                // dropped connection (IOException) gives NO_INTERNET, 503 gives ENGINEERING_WORKS,
                // 500 gives SERVER_ERROR, and anything else gives UNKNOWN.
                val errorType = when {
                    e is IOException -> ErrorType.NO_INTERNET
                    e is HttpException && e.code() == 503 -> ErrorType.ENGINEERING_WORKS
                    e is HttpException -> ErrorType.SERVER_ERROR
                    else -> ErrorType.UNKNOWN
                }
                // Exceptions without a message fall back to their toString.
                configState.emit(Resource.Failure(e.message ?: e.toString(), errorType))
            }
        }
    }
}
