/*
 * Realm-stored, Java-serializable colour settings, each section an optional nested entity.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class ColorsEntity : RealmObject, Serializable {

    /**
     * Header and left menu reuse the bottom menu's entity type, and all start null.
     */
    var header: BottomMenuClassEntity? = null
    var bottomMenu: BottomMenuClassEntity? = null
    var leftMenu: BottomMenuClassEntity? = null
    var bannerButton: BannerButtonEntity? = null
}
