/*
 * Realm-persisted, serializable record whose nullable enabled flag keeps "unset" distinct from
 * false.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject

import java.io.Serializable

class BottomMenuEntity : Serializable, RealmObject {
    var enabled: Boolean? = null
}
