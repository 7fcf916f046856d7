/*
 * Stores one app configuration record as a Realm-persisted object, grouping host, colours, menus,
 * banners, notification and location prompts, and barcode and offline-page settings, with nested
 * settings held in other entity types.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.ObjectId
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import java.io.Serializable

class ConfigEntity : Serializable, RealmObject {
    /**
     * Each new instance gets a freshly created ObjectId as its primary key unless _id is
     * reassigned before saving.
     */
    @PrimaryKey
    var _id: ObjectId = ObjectId.create()
    var webHost: String? = null
    var urlParams: URLParamEntity? = null
    var appMetrikaKey: String? = null
    var colors: ColorsEntity? = null
    var bottomMenuIos: BottomMenuEntity? = null
    var bottomMenuAndroid: BottomMenuEntity? = null
    var headerMenu: HeaderMenuEntity? = null
    /**
     * Starts as an empty list rather than null, so callers can iterate it without a null check.
     */
    var eventBanners: RealmList<EventBannerEntity> = realmListOf()
    var menu: MenuEntity? = null
    var notifText: String? = null
    /**
     * notifAsk and gpsAsk default to false, while their interval fields stay null until set.
     */
    var notifAsk: Boolean = false
    var notifInterval: Int? = null
    var gpsText: String? = null
    var gpsAsk: Boolean = false
    var gpsInterval: Int? = null
    var barcode: BarcodeEntity? = null
    var htmlPlug: OfflinePageEntity? = null
    var offlineIndividualPage: OfflineIndividualPageEntity? = null
    var preloadBanners: PreloadBannersEntity? = null
    var afterloadBanners: AfterloadBannersEntity? = null
}
