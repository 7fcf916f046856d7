/*
 * Realm object holding URL parameters as a list of key-value entities.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class URLParamEntity : Serializable, RealmObject {
    /**
     * Starts empty, never null.
     */
    var urlParam: RealmList<KeyValueEntity> = realmListOf()
}
