/*
 * Stores three nullable icon strings as a Realm object that can also be Java-serialized.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject

import java.io.Serializable

open class IconsEntity : RealmObject, Serializable {
    var arrowLeft: String? = null
    var arrowRight: String? = null
    var refresh: String? = null
}
