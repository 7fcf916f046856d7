/*
 * Holds the banner button's style strings. Both are optional and default to null.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

data class BannerButtonDto(
    val background: String? = null,
    @SerializedName("active_font")
    val activeFont: String? = null,
)
