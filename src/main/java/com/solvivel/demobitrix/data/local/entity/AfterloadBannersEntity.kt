/*
 * A Realm-persisted, serializable holder that groups two banner lists, one for entering the app
 * and one for loading it.
 */
package com.solvivel.demobitrix.data.local.entity

import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import java.io.Serializable

class AfterloadBannersEntity : Serializable, RealmObject {
    var enterApp: RealmList<AfterloadEnterBannerEntity> = realmListOf()
    var loadApp: RealmList<AfterloadLoadBannerEntity> = realmListOf()
}
