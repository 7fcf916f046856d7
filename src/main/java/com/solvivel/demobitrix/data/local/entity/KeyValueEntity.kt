/*
 * Realm object pairing one nullable string key with a nullable value.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject

open class KeyValueEntity : RealmObject {
    var key: String? = null
    var value: String? = null
}
