/*
 * Realm-stored personal offline page block; every field is nullable and null by default, so a
 * missing value reads as null.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

/**
 * The personal offline page: where to fetch it and the cookie that marks its owner.
 */
class OfflineIndividualPageEntity : Serializable, RealmObject {
    var enabled: Boolean? = null
    var contentUrl: String? = null
    var cookieName: String? = null
}
