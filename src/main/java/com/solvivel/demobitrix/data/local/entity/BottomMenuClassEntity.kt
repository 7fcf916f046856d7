/*
 * Realm-persisted, serializable record of three nullable strings (background, font, activeFont),
 * each null until assigned.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject

import java.io.Serializable

class BottomMenuClassEntity : Serializable, RealmObject {
    var background: String? = null
    var font: String? = null
    var activeFont: String? = null
}
