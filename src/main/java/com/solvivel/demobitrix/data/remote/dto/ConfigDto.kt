package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The whole config; every block is optional and stays null when its key is absent.
 */
data class ConfigDto(
    @SerializedName("preload_banners")
    val preloadBanners: PreloadBannersDto? = null,
    @SerializedName("afterload_banners")
    val afterloadBanners: AfterloadBannersDto? = null,
    @SerializedName("url_param")
    val urlParam: Map<String, String>? = null,
    @SerializedName("html_plug")
    val htmlPlug: OfflinePageDto? = null,
    @SerializedName("offline_individual_page")
    val offlineIndividualPage: OfflineIndividualPageDto? = null,
    @SerializedName("web_host")
    val webHost: String? = null,
    @SerializedName("app_metrika_key")
    val appMetrikaKey: String? = null,
    val colors: ColorsDto? = null,
    @SerializedName("bottom_menu_ios")
    val bottomMenuIos: BottomMenuDto? = null,
    @SerializedName("bottom_menu_android")
    val bottomMenuAndroid: BottomMenuDto? = null,
    @SerializedName("header_menu")
    val headerMenu: HeaderMenuDto? = null,
    @SerializedName("event_banners")
    val eventBanners: List<EventBannerDto>? = null,
    val menu: MenuDto? = null,
    val barcode: BarcodeDto? = null,
    val push_rights_verification: CheckNotifRights? = null,
    val geo_rights_verification: CheckNotifRights? = null,
)
