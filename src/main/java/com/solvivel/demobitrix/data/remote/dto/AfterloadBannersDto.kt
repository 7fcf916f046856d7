/*
 * Splits banners into two lists, read from the JSON keys enter_app and load_app.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AfterloadBannersDto(
    @SerializedName("enter_app")
    val enterAppBanners: List<AfterloadBannerDto>,
    @SerializedName("load_app")
    val loadAppBanners: List<AfterloadBannerDto>,
)
