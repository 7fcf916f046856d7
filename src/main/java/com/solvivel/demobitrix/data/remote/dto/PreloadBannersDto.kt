/*
 * Pairs the push and geo banners, read from the JSON keys push_banner and geo_banner.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

data class PreloadBannersDto(
    @SerializedName("push_banner") val pushBanner: PreloadBannerDto,
    @SerializedName("geo_banner") val geoBanner: PreloadBannerDto,
)
