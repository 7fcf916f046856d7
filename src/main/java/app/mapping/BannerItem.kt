/*
 * Two variants around the same stored preload banner entity; callers match on the variant with an
 * exhaustive when.
 */
package app.mapping

import com.solvivel.demobitrix.data.local.entity.PreloadBannerEntity

/**
 * One preload banner page; its kind decides which permission the allow button asks for.
 */
sealed class BannerItem {
    class PushPreloadItem(val entity: PreloadBannerEntity) : BannerItem()
    class GeoPreloadItem(val entity: PreloadBannerEntity) : BannerItem()
}
