/*
 * Stores a header menu record in Realm with a nested IconsEntity; each field stays null until it
 * is set.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

open class HeaderMenuEntity: Serializable, RealmObject {
    var enabled: Boolean? = null
    var headerFrom: String? = null
    var icons: IconsEntity? = null

}
