/*
 * Stores a button's name, url, type and icon as a Realm-persisted, serializable object.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class ButtonEntity: Serializable, RealmObject {
    /**
     * Every field defaults to null, so any may be absent.
     */
    var name: String? = null

    var url: String? = null

    var type: String? = null

    var icon: String? = null
}
