/*
 * Keeps the main screen's config in memory, filled in one of two ways. Either it comes from the
 * newest config stored in Realm and is published through configState, or it comes from a fresh
 * fetch and is published through configLiveData and errorLiveData. getConfig returns whichever
 * path finished last.
 */
package com.solvivel.demobitrix.presentation.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.mapping.replaceConfig
import app.ui.Resource
import com.solvivel.demobitrix.data.local.entity.ConfigEntity
import com.solvivel.demobitrix.data.remote.MainAppTestApi
import io.realm.kotlin.Realm
import io.realm.kotlin.ext.query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the main screen's config (stored or fetched), its visited URLs with their scroll
 * positions, and the times the permission prompts were last shown.
 */
class MainViewModel(private val realm: Realm, private val apiService: MainAppTestApi) : ViewModel() {

    enum class ErrorType { EMPTY_RESPONSE }

    private var config: ConfigEntity? = null

    /**
     * Starts Idle; only loadLocalConfig emits into it.
     */
    val configState = MutableStateFlow<Resource<ConfigEntity, ErrorType>>(Resource.Idle)

    val configLiveData = MutableLiveData<ConfigEntity?>(null)

    /**
     * No value until the first fetch ends: false after success, true after any failure.
     */
    val errorLiveData = MutableLiveData<Boolean>()

    val urlHistory = mutableListOf<String>()

    // Scroll position per URL
    val scrollPositions = mutableMapOf<String, Int>()

    /**
     * -1 means not shown since this ViewModel was created.
     */
    var lastNotificationAskTime = -1L

    var lastLocationAskTime = -1L

    fun getConfig(): ConfigEntity? = config

    fun loadLocalConfig() {
        viewModelScope.launch {
            // lastOrNull picks the last stored config when several exist; none at all gives the
            // failure branch.
            val cachedConfig = realm.query<ConfigEntity>().find().lastOrNull()
            if (cachedConfig != null) {
                config = cachedConfig
                configState.emit(Resource.Success(cachedConfig))
            } else configState.emit(Resource.Failure("Конфигурация не найдена", ErrorType.EMPTY_RESPONSE))
        }
    }

    /**
     * The fetched config replaces everything stored before, so its nested objects are not doubled.
     */
    fun setConfigUrl(url: String) {
        viewModelScope.launch {
            try {
                val stored = realm.replaceConfig(apiService.getConfig(url))
                config = stored
                // viewModelScope runs on the main thread, which setting LiveData.value requires.
                configLiveData.value = stored
                errorLiveData.value = false
            } catch (e: Exception) {
                // On failure the previous config stays in place.
                errorLiveData.value = true
            }
        }
    }
}
