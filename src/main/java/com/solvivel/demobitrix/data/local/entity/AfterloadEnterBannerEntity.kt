/*
 * Holds a banner's images, Android visibility flag, and button labels and link as a Realm object
 * that can also be Java-serialized.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject

import java.io.Serializable

open class AfterloadEnterBannerEntity : RealmObject, Serializable {
    var id: Int? = null
    var bgImage: String? = null
    var image: String? = null
    /**
     * Nullable, so an unset flag stays distinct from false.
     */
    var showAndroid: Boolean? = null
    var bannerButtonName: String? = null
    var bannerButtonLink: String? = null
    var skipButtonName: String? = null
}
