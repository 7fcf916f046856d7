/*
 * Every field is nullable, so each reader picks its own fallback, as BannersAdapter does with its
 * default skip label.
 */
package model

/**
 * One page of the after-load banners screen: an after-load banner or, in their absence, an event
 * banner.
 */
sealed class BannerItem {
    data class Afterload(
        val bgImage: String?,
        val image: String?,
        val bannerButtonName: String?,
        val bannerButtonLink: String?,
        val skipButtonName: String?,
        val showAndroid: Boolean?
    ) : BannerItem()

    data class Event(
        val id: Int?,
        val bgImage: String?,
        val image: String?,
        val event: String?
    ) : BannerItem()
}
