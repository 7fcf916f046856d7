/*
 * Realm-persisted, Serializable holder of two nullable strings; both stay null until assigned.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class BannerButtonEntity : Serializable, RealmObject {
    var background: String? = null
    var activeFont: String? = null
}
