/*
 * Realm-persisted, serializable record holding one nullable string, resultUrl, which starts as
 * null.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject

import java.io.Serializable

class BarcodeEntity : Serializable, RealmObject {
    var resultUrl: String? = null
}
