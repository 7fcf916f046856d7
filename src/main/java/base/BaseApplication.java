/*
 * Supplies the application's component to Hilt's lookups: the manager calls the supplier, which
 * builds an AppComponent from this application.
 */
package base;

import android.app.Application;

import app.di.AppComponent;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base for MiniApplication: holds the application component, built on first use.
 */
public abstract class BaseApplication extends Application implements GeneratedComponentManagerHolder {

	private final ApplicationComponentManager componentManager =
			new ApplicationComponentManager(new ComponentSupplier() {
				@Override
				public Object get() {
					// BaseApplication.this is the application instance, not the anonymous
					// supplier; AppComponent needs it for its client, API and settings.
					return new AppComponent(BaseApplication.this);
				}
			});

	@Override
	public final ApplicationComponentManager componentManager() {
		return componentManager;
	}

	@Override
	public final Object generatedComponent() {
		return componentManager().generatedComponent();
	}
}
