/*
 * Realm-stored offline page block; Serializable, so it can also travel in a Bundle.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.types.RealmObject
import java.io.Serializable

/**
 * The offline page (html_plug); both fields default to null.
 */
class OfflinePageEntity : Serializable, RealmObject {
    var enabled: Boolean? = null
    var content: String? = null
}
