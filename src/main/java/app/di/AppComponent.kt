/*
 * Supplies the app's objects through nested levels: the application level hands out a builder for
 * the retained level, which gives activity levels, which give fragment levels. Activity and
 * fragment levels share one ViewModel factory, which makes a fresh ViewModelLevel whose providers
 * construct ViewModels from the app-wide Realm, API and settings. Fragments are filled through
 * their injector interfaces, and activities get nothing injected. No level below the application
 * keeps per-activity or per-fragment state, so each builder call simply makes a new empty level.
 */
package app.di

import android.app.Activity
import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.solvivel.demobitrix.presentation.ActivityInjector
import com.solvivel.demobitrix.presentation.MainActivity
import com.solvivel.demobitrix.presentation.SharedViewModel
import com.solvivel.demobitrix.presentation.SharedViewModelKey
import com.solvivel.demobitrix.presentation.banners.BannersFragment
import com.solvivel.demobitrix.presentation.banners.BannersFragmentInjector
import com.solvivel.demobitrix.presentation.banners.BannersViewModel
import com.solvivel.demobitrix.presentation.banners.BannersViewModelKey
import com.solvivel.demobitrix.presentation.banners.restrictions.RestrictionBannersFieldInjector
import com.solvivel.demobitrix.presentation.banners.restrictions.RestrictionBannersFragment
import com.solvivel.demobitrix.presentation.banners.restrictions.RestrictionBannersFragmentInjector
import com.solvivel.demobitrix.presentation.banners.restrictions.RestrictionsBannersViewModel
import com.solvivel.demobitrix.presentation.banners.restrictions.RestrictionsBannersViewModelKey
import com.solvivel.demobitrix.presentation.barcode.BarcodeFragment
import com.solvivel.demobitrix.presentation.barcode.BarcodeFragmentInjector
import com.solvivel.demobitrix.presentation.main.MainFragment
import com.solvivel.demobitrix.presentation.main.MainFragmentFieldInjector
import com.solvivel.demobitrix.presentation.main.MainFragmentInjector
import com.solvivel.demobitrix.presentation.main.MainViewModel
import com.solvivel.demobitrix.presentation.main.MainViewModelKey
import com.solvivel.demobitrix.presentation.start.StartFragment
import com.solvivel.demobitrix.presentation.start.StartFragmentInjector
import com.solvivel.demobitrix.presentation.start.StartViewModel
import com.solvivel.demobitrix.presentation.start.StartViewModelKey
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.internal.GeneratedComponent
import javax.inject.Provider

/**
 * The application's component, written by hand in place of Hilt's generated one: this object is
 * the singleton component, and its inner classes are the activity-retained, activity, fragment and
 * ViewModel components. Realm, the HTTP client, the API and the settings store are made once per
 * app, on first use.
 */
class AppComponent(private val app: Application) : GeneratedComponent,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint {

    /**
     * Kotlin's lazy is synchronized by default, so even on concurrent first use each of these is
     * built once; the API waits for the HTTP client it wraps.
     */
    val realm by lazy { AppModule.createDatabase(AppModule.createDatabaseConfig()) }
    private val httpClient by lazy { AppModule.createHttpClient(app) }
    private val api by lazy { AppModule.createTestApi(app, httpClient) }
    private val settings by lazy { AppModule.createSettingsStore(app) }

    /**
     * Class names of the ViewModels this component builds; the others go to the default factory.
     */
    private val viewModelKeys = setOf(
        SharedViewModelKey.getKey(),
        BannersViewModelKey.getKey(),
        RestrictionsBannersViewModelKey.getKey(),
        MainViewModelKey.getKey(),
        StartViewModelKey.getKey()
    )

    /**
     * Each call yields a builder that makes a new retained level; the builder takes no input.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder =
        ActivityRetainedComponentBuilder { RetainedComponent() }

    // An empty set is Hilt 2.42's default: the fragment getContext fix stays disabled.
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = emptySet()

    /**
     * One per retained activity scope; it owns only its lifecycle object, which Hilt's managers
     * ask for through getActivityRetainedLifecycle.
     */
    private inner class RetainedComponent : ActivityRetainedComponent, GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {

        // Hilt's own instance: 2.42 casts it to its hidden class when the activity finishes.
        private val lifecycle = (ActivityRetainedComponentManager_Lifecycle_Factory.create() as Provider<*>)
            .get() as ActivityRetainedLifecycle

        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = lifecycle

        // The activity passed in is ignored and the same builder is returned, because
        // ActivityLevel needs nothing from it; every build gives a new ActivityLevel.
        override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
            override fun activity(activity: Activity): ActivityComponentBuilder = this
            override fun build(): ActivityComponent = ActivityLevel()
        }
    }

    /**
     * Serves activity injection and, through FragmentComponentBuilderEntryPoint, the builders of
     * fragment levels for that activity's fragments.
     */
    private inner class ActivityLevel : ActivityComponent, GeneratedComponent, ActivityInjector,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        DefaultViewModelFactories.ActivityEntryPoint {

        // MainActivity has no injected fields.
        override fun inject(activity: MainActivity) {}

        /**
         * As with activities, the fragment argument is dropped; each build gives a new
         * FragmentLevel, and the fragment is only handed over later, in inject.
         */
        override fun fragmentComponentBuilder(): FragmentComponentBuilder = object : FragmentComponentBuilder {
            override fun fragment(fragment: Fragment): FragmentComponentBuilder = this
            override fun build(): FragmentComponent = FragmentLevel()
        }

        /**
         * Same factory as the fragment level, so a ViewModel named in viewModelKeys is built the
         * same way whether an activity or a fragment asks for it.
         */
        override fun getHiltInternalFactoryFactory() = viewModelFactories()
    }

    private inner class FragmentLevel : FragmentComponent, GeneratedComponent, MainFragmentInjector,
        BannersFragmentInjector, BarcodeFragmentInjector, RestrictionBannersFragmentInjector,
        StartFragmentInjector, DefaultViewModelFactories.FragmentEntryPoint {

        /**
         * Each MainFragment injection builds a new network status object, while the settings store
         * is the single app-wide one.
         */
        override fun inject(fragment: MainFragment) {
            MainFragmentFieldInjector.injectConnectionLiveData(fragment, AppModule.createNetworkStatus(app))
            MainFragmentFieldInjector.injectSharedPref(fragment, settings)
        }

        /**
         * Banners and barcode fragments take no injected fields here.
         */
        override fun inject(fragment: BannersFragment) {}

        override fun inject(fragment: BarcodeFragment) {}

        override fun inject(fragment: RestrictionBannersFragment) =
            RestrictionBannersFieldInjector.injectSharedPref(fragment, settings)

        /**
         * StartFragment's field is assigned directly rather than through a field injector; the
         * value is the same settings store.
         */
        override fun inject(fragment: StartFragment) {
            fragment.sharedPref = settings
        }

        override fun getHiltInternalFactoryFactory() = viewModelFactories()
    }

    /**
     * Made anew for each ViewModel the factory creates, since the builder below ignores the
     * SavedStateHandle and none of these ViewModels takes one.
     */
    private inner class ViewModelLevel : ViewModelComponent, GeneratedComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint {

        /**
         * Keys here and in viewModelKeys must stay in step. Each provider builds a new ViewModel
         * per get, sharing the lazily created Realm, API and settings store, so the first
         * ViewModel created also triggers their creation.
         */
        override fun getHiltViewModelMap(): Map<String, Provider<ViewModel>> = mapOf(
            SharedViewModelKey.getKey() to Provider<ViewModel> { SharedViewModel(realm, api, settings) },
            BannersViewModelKey.getKey() to Provider<ViewModel> { BannersViewModel(realm, settings) },
            RestrictionsBannersViewModelKey.getKey() to
                Provider<ViewModel> { RestrictionsBannersViewModel(realm, settings) },
            MainViewModelKey.getKey() to Provider<ViewModel> { MainViewModel(realm, api) },
            StartViewModelKey.getKey() to Provider<ViewModel> { StartViewModel(realm, api) }
        )
    }

    /**
     * Builds a new factory on every call, binding the application, the key set and a builder that
     * makes ViewModelLevel instances.
     */
    private fun viewModelFactories(): DefaultViewModelFactories.InternalFactoryFactory =
        DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
            app,
            viewModelKeys,
            object : ViewModelComponentBuilder {
                override fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder = this
                override fun build(): ViewModelComponent = ViewModelLevel()
            }
        )
}
