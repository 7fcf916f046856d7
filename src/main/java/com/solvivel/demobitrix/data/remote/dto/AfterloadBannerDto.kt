/*
 * Holds one banner record decoded from JSON, with snake_case keys mapped by SerializedName onto
 * camelCase properties.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The banner button name and link are nullable, mutable and default to null, so a banner can come
 * without a button. Every other field is declared non-null.
 */
data class AfterloadBannerDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("bg_image")
    val bgImage: String,
    @SerializedName("image")
    val image: String,
    @SerializedName("show_android")
    val showAndroid: Boolean,
    @SerializedName("banner_button_name")
    var bannerButtonName: String? = null,
    @SerializedName("banner_button_link")
    var bannerButtonLink: String? = null,
    @SerializedName("skip_button_name")
    val skipButtonName: String,
)
