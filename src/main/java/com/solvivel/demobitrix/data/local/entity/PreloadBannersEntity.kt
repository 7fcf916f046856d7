/*
 * Realm object holding two optional banners, push and geo; both stay null until assigned.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class PreloadBannersEntity : Serializable, RealmObject{
    var pushBanner: PreloadBannerEntity? = null
    var geoBanner: PreloadBannerEntity? = null
}
