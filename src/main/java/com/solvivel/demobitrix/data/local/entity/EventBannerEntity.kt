/*
 * Holds one event banner as a Realm object that is also Serializable; every field is nullable and
 * starts as null.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

open class EventBannerEntity: Serializable, RealmObject {




    var id: Int? = null
    var bgImage: String? = null
    var image: String? = null
    var event: String? = null
}
