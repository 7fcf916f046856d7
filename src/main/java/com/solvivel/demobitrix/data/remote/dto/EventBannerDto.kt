package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * event names the moment the banner belongs to, e.g. "enter_app" or "load_app".
 */
data class EventBannerDto(
    val id: Int? = null,
    @SerializedName("bg_image")
    val bgImage: String? = null,
    val image: String? = null,
    val event: String? = null,
)
