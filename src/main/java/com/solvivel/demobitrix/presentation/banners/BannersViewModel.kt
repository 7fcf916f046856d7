/*
 * Builds the ordered banner list from three Realm entity tables and a SharedPrefManager flag, then
 * publishes it with the colour settings through LiveData. Until the load-banners flag is set,
 * Android-enabled load banners are chosen; after that, enter banners are chosen. If the chosen
 * list is empty, event banners fill in, and those with event "load_app" are dropped once the flag
 * is set. The flag is set at the end of a load that found load banners, so the next call switches
 * to enter banners.
 */
package com.solvivel.demobitrix.presentation.banners

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvivel.demobitrix.data.local.entity.AfterloadEnterBannerEntity
import com.solvivel.demobitrix.data.local.entity.AfterloadLoadBannerEntity
import com.solvivel.demobitrix.data.local.entity.ColorsEntity
import com.solvivel.demobitrix.data.local.entity.EventBannerEntity
import app.data.SharedPrefManager
import io.realm.kotlin.Realm
import kotlinx.coroutines.launch
import model.BannerItem

class BannersViewModel(
    private val realm: Realm,
    private val sharedPref: SharedPrefManager
) : ViewModel() {

    /**
     * Both values start as null, so observers receive null until loadBanners completes.
     */
    private val colorsData = MutableLiveData<ColorsEntity?>(null)
    private val bannersData = MutableLiveData<List<BannerItem>>(null)

    val banners: MutableLiveData<List<BannerItem>> get() = bannersData
    val colors: MutableLiveData<ColorsEntity?> get() = colorsData

    fun loadBanners() {
        // Running in viewModelScope cancels the load when the ViewModel is cleared, and lets the
        // values be set on the main thread.
        viewModelScope.launch {
            val loadBanners = arrayListOf<AfterloadLoadBannerEntity>()
            val enterBanners = arrayListOf<AfterloadEnterBannerEntity>()

            realm.query(AfterloadLoadBannerEntity::class).find().forEach { banner ->
                if (banner.showAndroid == true)
                    loadBanners.add(banner)
            }

            realm.query(AfterloadEnterBannerEntity::class).find().forEach { banner ->
                if (banner.showAndroid == true)
                    enterBanners.add(banner)
            }

            val eventBanners = realm.query(EventBannerEntity::class).find()

            // For example, with the flag unset and two load banners marked true, this yields 2
            // Afterload items. Enter banners are mapped into the same Afterload type.
            var banners: List<BannerItem> = if (!sharedPref.hasSeenLoadBanners())
                loadBanners.map { entity ->
                    BannerItem.Afterload(
                        bgImage = entity.bgImage,
                        image = entity.image,
                        bannerButtonName = entity.bannerButtonName,
                        bannerButtonLink = entity.bannerButtonLink,
                        skipButtonName = entity.skipButtonName,
                        showAndroid = entity.showAndroid
                    )
                }
            else {
                enterBanners.map { entity ->
                    BannerItem.Afterload(
                        bgImage = entity.bgImage,
                        image = entity.image,
                        bannerButtonName = entity.bannerButtonName,
                        bannerButtonLink = entity.bannerButtonLink,
                        skipButtonName = entity.skipButtonName,
                        showAndroid = entity.showAndroid
                    )
                }
            }

            // For example, with the flag set, no enter banners and events "load_app" and "promo",
            // only "promo" is kept.
            if (banners.isEmpty()) {
                banners = if (!sharedPref.hasSeenLoadBanners())
                    eventBanners.map { entity ->
                        BannerItem.Event(
                            entity.id,
                            entity.bgImage,
                            entity.image,
                            entity.event
                        )
                    }
                else
                    eventBanners.filter { entity -> entity.event != "load_app" }.map { entity ->
                        BannerItem.Event(
                            entity.id,
                            entity.bgImage,
                            entity.image,
                            entity.event
                        )
                    }
            }

            // The flag is checked after the list is built, so this call still shows the pre-flag
            // selection. When no load banners are enabled the flag stays unset, and later calls
            // repeat the same selection, including "load_app" events.
            if (!sharedPref.hasSeenLoadBanners() && loadBanners.isNotEmpty())
                sharedPref.setLoadBannersSeen(true)

            bannersData.value = banners
            // Only the first stored ColorsEntity is used.
            colorsData.value = realm.query(ColorsEntity::class).first().find()!!
        }
    }
}
