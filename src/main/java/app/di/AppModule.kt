/*
 * Builds the app's shared dependencies by hand: a Retrofit client for the test API host, an OkHttp
 * client, a Realm configuration and the Realm opened from it, a network-status LiveData and a
 * SharedPrefManager. Every call builds a new instance and nothing is cached here, so the caller
 * keeps whatever must be shared. The calls have an order: createHttpClient comes before
 * createTestApi, which takes the client, and createDatabaseConfig comes before createDatabase.
 */
package app.di

import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import android.content.Context
import android.content.pm.ApplicationInfo
import app.ui.NetworkStatusLiveData
import com.solvivel.demobitrix.R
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
import com.solvivel.demobitrix.data.remote.MainAppTestApi
import app.data.SharedPrefManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AppModule {

    /**
     * The host comes from a string resource and is wrapped as a plain-http base URL ending in "/",
     * which Retrofit requires of a base URL. Gson converts the request and response bodies.
     */
    fun createTestApi(context: Context, client: OkHttpClient): MainAppTestApi = Retrofit.Builder()
        .baseUrl("http://${context.resources.getString(R.string.api_host_test)}/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MainAppTestApi::class.java)

    fun createDatabaseConfig(): RealmConfiguration {
        // Every entity class stored in this Realm must appear in this set, including classes that
        // are only nested inside other entities.
        val schema = setOf(
            ConfigEntity::class,
            BottomMenuEntity::class,
            ColorsEntity::class,
            BannerButtonEntity::class,
            BottomMenuClassEntity::class,
            EventBannerEntity::class,
            HeaderMenuEntity::class,
            IconsEntity::class,
            MenuEntity::class,
            ButtonEntity::class,
            URLParamEntity::class,
            KeyValueEntity::class,
            BarcodeEntity::class,
            OfflinePageEntity::class,
            OfflineIndividualPageEntity::class,
            PreloadBannersEntity::class,
            PreloadBannerEntity::class,
            AfterloadBannersEntity::class,
            AfterloadEnterBannerEntity::class,
            AfterloadLoadBannerEntity::class
        )

        // When the stored schema differs from this set, the file named "MainApp.TEST" is deleted
        // and recreated, so all cached data is lost instead of migrated.
        return RealmConfiguration.Builder(schema = schema)
            .name("MainApp.TEST")
            .deleteRealmIfMigrationNeeded()
            .build()
    }

    fun createNetworkStatus(context: Context) = NetworkStatusLiveData(context)

    fun createHttpClient(context: Context) = OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // BODY logs headers and full request and response bodies of every call, so only a
                // debuggable build logs them.
                level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                    HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            }
        ).build()

    /**
     * Opens the Realm file synchronously, and each call returns a new instance.
     */
    fun createDatabase(config: RealmConfiguration) = Realm.open(config)

    fun createSettingsStore(context: Context) = SharedPrefManager(context)
}
