/*
 * Reads banner data and configuration from a local Realm on viewModelScope and publishes them
 * through LiveData and a StateFlow. getBanners turns the stored preload banners into pages. It
 * adds a count of after-load, after-enter or event banners to get the total page count, then
 * publishes the colors. getLocalConfig publishes the last stored config or a failure. Callers
 * start either method and observe the outputs.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.mapping.BannerItem
import app.mapping.buildPreloadItems
import app.ui.Resource
import app.data.SharedPrefManager
import com.solvivel.demobitrix.data.local.entity.AfterloadBannersEntity
import com.solvivel.demobitrix.data.local.entity.ColorsEntity
import com.solvivel.demobitrix.data.local.entity.ConfigEntity
import com.solvivel.demobitrix.data.local.entity.EventBannerEntity
import com.solvivel.demobitrix.data.local.entity.PreloadBannersEntity
import com.solvivel.demobitrix.presentation.main.MainViewModel
import io.realm.kotlin.Realm
import io.realm.kotlin.ext.query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RestrictionsBannersViewModel(private val realm: Realm, private val sharedPref: SharedPrefManager) :
    ViewModel() {

    /**
     * Set only when getLocalConfig finds a stored config, and otherwise keeps its previous value.
     */
    var config: ConfigEntity? = null

    /**
     * Starts Idle, then receives Success or Failure from getLocalConfig.
     */
    val configState = MutableStateFlow<Resource<ConfigEntity, MainViewModel.ErrorType>>(Resource.Idle)

    val pages = MutableLiveData<List<BannerItem>?>(null)

    /**
     * Null when there are no preload banners, otherwise the number of preload items plus the extra
     * count chosen in getBanners.
     */
    val bannerCount = MutableLiveData<Int?>(null)

    val colorsLiveData = MutableLiveData<ColorsEntity?>(null)

    fun getBanners() {
        viewModelScope.launch {
            val preloadBanners = realm.query<PreloadBannersEntity>().find().firstOrNull()
            val preloadList : List<BannerItem>? = preloadBanners?.buildPreloadItems()
            val preloadSize = preloadList?.size ?: 0

            val after = realm.query<AfterloadBannersEntity>().find().firstOrNull()
            val loadList = after?.loadApp
            // Only entries with showAndroid equal to false are dropped, so a null value is kept.
            loadList?.removeIf { it.showAndroid == false }
            val afterLoadSize = loadList?.size ?: 0

            // Reads the same first AfterloadBannersEntity again, this time for its enterApp list.
            val afterEnter = realm.query<AfterloadBannersEntity>().find().firstOrNull()
            val enterList = afterEnter?.enterApp
            enterList?.removeIf { it.showAndroid == false }
            val afterEnterSize = enterList?.size ?: 0

            val during = realm.query<EventBannerEntity>().find()
            // With no after-load banners left, event banners are counted instead
            val duringSize = if(loadList != null && loadList.isEmpty() && enterList != null && enterList.isEmpty())
                                during.size
                                else if (sharedPref.isAuthorized()) afterEnterSize
                                else afterLoadSize

            // Example: 3 preload items, a non-empty loadApp and an authorized user with 2 visible
            // enterApp entries give 5. Event banners count only when both lists exist and are
            // empty.
            val size: Int? = if (preloadList != null) preloadSize + duringSize else null

            pages.value = preloadList
            bannerCount.value = size
            // Expects a stored ColorsEntity, because the !! throws when none is found.
            colorsLiveData.value = realm.query<ColorsEntity>().first().find()!!
        }
    }

    fun getLocalConfig() {
        viewModelScope.launch {
            // When several configs are stored, the last one in query order is used.
            val cachedConfig = realm.query<ConfigEntity>().find().lastOrNull()
            if (cachedConfig != null) {
                config = cachedConfig
                // The field is set before Success is emitted, so collectors can also read config.
                configState.emit(Resource.Success(cachedConfig))
            } else configState.emit(Resource.Failure("Конфигурация не найдена", MainViewModel.ErrorType.EMPTY_RESPONSE))
        }
    }
}
