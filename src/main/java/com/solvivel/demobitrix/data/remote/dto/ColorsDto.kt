/*
 * Collects the optional style blocks for header, bottom menu, left menu and banner button.
 */
package com.solvivel.demobitrix.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Header and both menus share BottomMenuClassDto, while bannerButton uses BannerButtonDto, which
 * has no plain font field.
 */
data class ColorsDto(
    val header: BottomMenuClassDto? = null,
    @SerializedName("bottom_menu")
    val bottomMenu: BottomMenuClassDto? = null,
    @SerializedName("left_menu")
    val leftMenu: BottomMenuClassDto? = null,
    @SerializedName("banner_button")
    val bannerButton: BannerButtonDto? = null,
)
