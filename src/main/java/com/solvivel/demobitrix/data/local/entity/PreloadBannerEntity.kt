/*
 * Stores a preload banner in Realm: its images, an Android flag, three delays and two button
 * labels.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

open class PreloadBannerEntity: RealmObject, Serializable {
    var bgImage: String? = null
    var image: String? = null
    var showAndroid: Boolean? = null
    /**
     * Each delay starts as null, so callers must handle a missing value.
     */
    var firstDelay: Int? = null
    var secondDelay: Int? = null
    var thirdDelay: Int? = null
    var allowButtonName: String? = null
    var skipButtonName: String? = null
}
