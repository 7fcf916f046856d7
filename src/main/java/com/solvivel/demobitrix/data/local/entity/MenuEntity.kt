/*
 * Realm-persisted, serializable menu holding a bottom list of ButtonEntity items, empty until
 * filled.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject

import java.io.Serializable

open class MenuEntity : RealmObject, Serializable {
    var bottom: RealmList<ButtonEntity> = realmListOf()
}
