/*
 * Stores one banner as a Realm object that is also Serializable; every field starts as null, so
 * readers must handle absent values.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class AfterloadLoadBannerEntity : Serializable, RealmObject {
    var id: Int? = null
    var bgImage: String? = null
    var image: String? = null
    /**
     * Null here means unset, which is distinct from false.
     */
    var showAndroid: Boolean? = null
    var bannerButtonName: String? = null
    var bannerButtonLink: String? = null
    var skipButtonName: String? = null
}
