/*
 * Describes one preload banner, with Gson's SerializedName mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field is non-null with no default, and the banner carries two images, an Android display
 * flag, three delays and two button labels.
 */
data class PreloadBannerDto(
    @SerializedName("bg_image") val bgImage: String,
    @SerializedName("image") val image: String,
    @SerializedName("show_android") val showAndroid: Boolean,
    @SerializedName("first_delay") val firstDelay: Int,
    @SerializedName("second_delay") val secondDelay: Int,
    @SerializedName("third_delay") val thirdDelay: Int,
    @SerializedName("allow_button_name") val allowButtonName: String,
    @SerializedName("skip_button_name") val skipButtonName: String
)
