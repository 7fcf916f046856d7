/*
 * Turns a remote config DTO tree into Realm entity objects and stores it, and builds the preload
 * banner list from stored data. Each mapper fills its receiver inside apply and returns it, so
 * calls chain from mapConfig down through one fresh child entity per nested DTO. Missing DTO parts
 * mostly become entities with null fields or empty Realm lists, not null references. replaceConfig
 * maps and writes in one transaction, and buildPreloadItems reads the preload part back into
 * BannerItem values.
 */
package app.mapping

import com.solvivel.demobitrix.data.local.entity.AfterloadBannersEntity
import com.solvivel.demobitrix.data.local.entity.AfterloadEnterBannerEntity
import com.solvivel.demobitrix.data.local.entity.AfterloadLoadBannerEntity
import com.solvivel.demobitrix.data.local.entity.BannerButtonEntity
import com.solvivel.demobitrix.data.local.entity.BarcodeEntity
import com.solvivel.demobitrix.data.local.entity.BottomMenuClassEntity
import com.solvivel.demobitrix.data.local.entity.BottomMenuEntity
import com.solvivel.demobitrix.data.local.entity.ButtonEntity
import com.solvivel.demobitrix.data.local.entity.ColorsEntity
import com.solvivel.demobitrix.data.local.entity.ConfigEntity
import com.solvivel.demobitrix.data.local.entity.EventBannerEntity
import com.solvivel.demobitrix.data.local.entity.HeaderMenuEntity
import com.solvivel.demobitrix.data.local.entity.IconsEntity
import com.solvivel.demobitrix.data.local.entity.KeyValueEntity
import com.solvivel.demobitrix.data.local.entity.MenuEntity
import com.solvivel.demobitrix.data.local.entity.OfflineIndividualPageEntity
import com.solvivel.demobitrix.data.local.entity.OfflinePageEntity
import com.solvivel.demobitrix.data.local.entity.PreloadBannerEntity
import com.solvivel.demobitrix.data.local.entity.PreloadBannersEntity
import com.solvivel.demobitrix.data.local.entity.URLParamEntity
import com.solvivel.demobitrix.data.remote.dto.AfterloadBannerDto
import com.solvivel.demobitrix.data.remote.dto.AfterloadBannersDto
import com.solvivel.demobitrix.data.remote.dto.BottomMenuDto
import com.solvivel.demobitrix.data.remote.dto.ButtonDto
import com.solvivel.demobitrix.data.remote.dto.ColorsDto
import com.solvivel.demobitrix.data.remote.dto.ConfigDto
import com.solvivel.demobitrix.data.remote.dto.EventBannerDto
import com.solvivel.demobitrix.data.remote.dto.HeaderMenuDto
import com.solvivel.demobitrix.data.remote.dto.OfflineIndividualPageDto
import com.solvivel.demobitrix.data.remote.dto.OfflinePageDto
import com.solvivel.demobitrix.data.remote.dto.PreloadBannerDto
import com.solvivel.demobitrix.data.remote.dto.PreloadBannersDto
import io.realm.kotlin.Realm

import io.realm.kotlin.ext.realmListOf

/**
 * Builds new child entities every time rather than updating children the receiver already holds,
 * so it is meant for a fresh ConfigEntity such as the one replaceConfig creates.
 */
fun ConfigEntity.mapConfig(dto: ConfigDto): ConfigEntity =
    apply {
        preloadBanners = PreloadBannersEntity().mapPreload(dto.preloadBanners)
        afterloadBanners = AfterloadBannersEntity().mapAfterload(dto.afterloadBanners)
        urlParams = URLParamEntity().mapUrlParams(dto.urlParam)
        htmlPlug = OfflinePageEntity().mapOfflinePage(dto.htmlPlug)
        // Stays null when the DTO has no individual page, unlike htmlPlug, which always gets an
        // entity even if its fields are null.
        offlineIndividualPage = dto.offlineIndividualPage?.let { OfflineIndividualPageEntity().mapOfflineIndividual(it) }
        webHost = dto.webHost
        appMetrikaKey = dto.appMetrikaKey
        colors = ColorsEntity().mapColors(dto.colors)
        bottomMenuIos = BottomMenuEntity().mapBottomMenu(dto.bottomMenuIos)
        bottomMenuAndroid = BottomMenuEntity().mapBottomMenu(dto.bottomMenuAndroid)
        headerMenu = HeaderMenuEntity().mapHeaderMenu(dto.headerMenu)
        // mapTo appends into a new Realm list in source order. A missing list gives an empty list,
        // so readers never see null here.
        eventBanners = dto.eventBanners
            ?.mapTo(realmListOf<EventBannerEntity>()) { EventBannerEntity().mapEventBanner(it) }
            ?: realmListOf<EventBannerEntity>()
        // The menu entity is created even when dto.menu is null, and its bottom list is then
        // empty.
        menu = MenuEntity().apply {
            bottom = dto.menu?.bottom
                ?.mapTo(realmListOf<ButtonEntity>()) { ButtonEntity().mapButton(it) }
                ?: realmListOf<ButtonEntity>()
        }
        // The barcode entity is always present, and resultUrl is null when the DTO lacks a
        // barcode.
        barcode = BarcodeEntity().apply {
            resultUrl = dto.barcode?.resultUrl
        }

        // Only the android branch is read. notifAsk falls back to false when any level of the
        // chain is missing, while the text and interval stay null. The gps fields below follow the
        // same rule.
        notifText = dto.push_rights_verification?.android?.text
        notifAsk = dto.push_rights_verification?.android?.check_rights ?: false
        notifInterval = dto.push_rights_verification?.android?.interval

        gpsText = dto.geo_rights_verification?.android?.text
        gpsAsk = dto.geo_rights_verification?.android?.check_rights ?: false
        gpsInterval = dto.geo_rights_verification?.android?.interval
    }

/**
 * Stores the config mapped from dto in place of everything stored before: every object of every
 * class goes first, so the nested banners, menu and colours of an earlier config are not left
 * beside the new ones. The returned copy is frozen and can be read on any thread.
 */
suspend fun Realm.replaceConfig(dto: ConfigDto): ConfigEntity = write {
    // Deleting and copying share one write transaction, so if mapping or copyToRealm throws, the
    // write is cancelled and the earlier data stays.
    deleteAll()
    copyToRealm(ConfigEntity().mapConfig(dto))
}

/**
 * Unlike the other mappers, a missing dto or sub-banner leaves the field untouched rather than
 * assigning null. On a fresh entity that means the field keeps its default.
 */
fun PreloadBannersEntity.mapPreload(dto: PreloadBannersDto?): PreloadBannersEntity =
    apply {
        dto?.pushBanner?.let { pushBanner = PreloadBannerEntity().mapPreloadBanner(it) }
        dto?.geoBanner?.let { geoBanner = PreloadBannerEntity().mapPreloadBanner(it) }
    }

/**
 * A null dto yields a banner whose fields are all null. showAndroid is copied as is and is checked
 * later by buildPreloadItems.
 */
fun PreloadBannerEntity.mapPreloadBanner(dto: PreloadBannerDto?): PreloadBannerEntity =
    apply {
        bgImage = dto?.bgImage
        image = dto?.image
        showAndroid = dto?.showAndroid
        firstDelay = dto?.firstDelay
        secondDelay = dto?.secondDelay
        thirdDelay = dto?.thirdDelay
        allowButtonName = dto?.allowButtonName
        skipButtonName = dto?.skipButtonName
    }

/**
 * Filtering runs before mapping, so dropped banners never become entities. Because of the filter,
 * every stored banner has showAndroid true. A null dto or null list gives an empty Realm list.
 */
fun AfterloadBannersEntity.mapAfterload(dto: AfterloadBannersDto?): AfterloadBannersEntity =
    apply {
        // Only banners enabled for Android are kept
        enterApp = dto?.enterAppBanners
            ?.filter { it.showAndroid }
            ?.mapTo(realmListOf<AfterloadEnterBannerEntity>()) { AfterloadEnterBannerEntity().mapAfterloadEnterBanner(it) }
            ?: realmListOf<AfterloadEnterBannerEntity>()
        // Filtered and mapped like enterApp, but into a separate list of its own entity type.
        loadApp = dto?.loadAppBanners
            ?.filter { it.showAndroid }
            ?.mapTo(realmListOf<AfterloadLoadBannerEntity>()) { AfterloadLoadBannerEntity().mapAfterloadLoadBanner(it) }
            ?: realmListOf<AfterloadLoadBannerEntity>()
    }

/**
 * A null dto yields an entity whose fields are all null, though mapAfterload only passes non-null,
 * Android-enabled banners.
 */
fun AfterloadEnterBannerEntity.mapAfterloadEnterBanner(dto: AfterloadBannerDto?): AfterloadEnterBannerEntity =
    apply {
        id = dto?.id
        bgImage = dto?.bgImage
        image = dto?.image
        showAndroid = dto?.showAndroid
        bannerButtonName = dto?.bannerButtonName
        bannerButtonLink = dto?.bannerButtonLink
        skipButtonName = dto?.skipButtonName
    }

/**
 * Copies the same fields as mapAfterloadEnterBanner, but into the load-banner entity type that
 * loadApp holds.
 */
fun AfterloadLoadBannerEntity.mapAfterloadLoadBanner(dto: AfterloadBannerDto?): AfterloadLoadBannerEntity =
    apply {
        id = dto?.id
        bgImage = dto?.bgImage
        image = dto?.image
        showAndroid = dto?.showAndroid
        bannerButtonName = dto?.bannerButtonName
        bannerButtonLink = dto?.bannerButtonLink
        skipButtonName = dto?.skipButtonName
    }

/**
 * Clearing first keeps a second call from stacking entries. For example, {"a":"1","b":"2"} always
 * leaves exactly two KeyValueEntity items, in the map's iteration order, and a null map leaves the
 * list empty.
 */
fun URLParamEntity.mapUrlParams(dto: Map<String, String>?): URLParamEntity =
    apply {
        urlParam.clear()
        dto?.forEach { (k, v) ->
            urlParam.add(KeyValueEntity().apply {
                key = k
                value = v
            })
        }
    }

/**
 * A null dto leaves both enabled and content null, yet the page entity still exists.
 */
fun OfflinePageEntity.mapOfflinePage(dto: OfflinePageDto?): OfflinePageEntity =
    apply {
        enabled = dto?.enabled
        content = dto?.content
    }

/**
 * Takes a non-null dto, because mapConfig calls it only inside let when the page is present.
 */
fun OfflineIndividualPageEntity.mapOfflineIndividual(dto: OfflineIndividualPageDto): OfflineIndividualPageEntity =
    apply {
        enabled = dto.enabled
        contentUrl = dto.contentUrl
        cookieName = dto.cookieName
    }

/**
 * All four colour groups are always created. bannerButton carries no plain font, only background
 * and activeFont.
 */
fun ColorsEntity.mapColors(dto: ColorsDto?): ColorsEntity =
    apply {
        header = BottomMenuClassEntity().apply {
            background = dto?.header?.background
            font = dto?.header?.font
            activeFont = dto?.header?.activeFont
        }
        bottomMenu = BottomMenuClassEntity().apply {
            background = dto?.bottomMenu?.background
            font = dto?.bottomMenu?.font
            activeFont = dto?.bottomMenu?.activeFont
        }
        leftMenu = BottomMenuClassEntity().apply {
            background = dto?.leftMenu?.background
            font = dto?.leftMenu?.font
            activeFont = dto?.leftMenu?.activeFont
        }
        bannerButton = BannerButtonEntity().apply {
            background = dto?.bannerButton?.background
            activeFont = dto?.bannerButton?.activeFont
        }
    }

/**
 * A null dto gives an entity with enabled null, not false.
 */
fun BottomMenuEntity.mapBottomMenu(dto: BottomMenuDto?): BottomMenuEntity =
    apply { enabled = dto?.enabled }

/**
 * The icons entity is always created, with null arrows and refresh when the DTO has no icons.
 */
fun HeaderMenuEntity.mapHeaderMenu(dto: HeaderMenuDto?): HeaderMenuEntity =
    apply {
        enabled = dto?.enabled
        headerFrom = dto?.headerFrom
        icons = IconsEntity().apply {
            arrowLeft = dto?.icons?.arrowLeft
            arrowRight = dto?.icons?.arrowRight
            refresh = dto?.icons?.refresh
        }
    }

/**
 * A null dto gives a banner whose id, images and event are all null.
 */
fun EventBannerEntity.mapEventBanner(dto: EventBannerDto?): EventBannerEntity =
    apply {
        id = dto?.id
        bgImage = dto?.bgImage
        image = dto?.image
        event = dto?.event
    }

/**
 * Copies the four button fields, and a null dto leaves them all null.
 */
fun ButtonEntity.mapButton(dto: ButtonDto?): ButtonEntity =
    apply {
        name = dto?.name
        url = dto?.url
        type = dto?.type
        icon = dto?.icon
    }

/**
 * Push comes before geo in the result. A banner is included only when it exists and showAndroid is
 * exactly true, so null or false excludes it. For example, push with showAndroid true and geo
 * absent gives a one-item list.
 */
fun PreloadBannersEntity.buildPreloadItems(): List<BannerItem> {
    val items = mutableListOf<BannerItem?>()
    if (pushBanner?.showAndroid == true) items.add(BannerItem.PushPreloadItem(pushBanner!!))
    if (geoBanner?.showAndroid == true) items.add(BannerItem.GeoPreloadItem(geoBanner!!))
    return items.filterNotNull()
}
