/*
 * Gives MainActivity its Hilt activity component and field injection. The constructor registers a
 * context-available listener that calls injectActivity. That method asks generatedComponent for
 * the component, which getComponentManager builds once under double-checked locking, and passes
 * this activity, cast to MainActivity, to the component's inject method. ViewModel lookups go
 * through Hilt's activity factory.
 */
package com.solvivel.demobitrix.presentation;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

/**
 * Base for MainActivity: its component is built lazily, and injection runs once, from the listener
 * the constructor hands to addOnContextAvailableListener.
 */
public abstract class BaseHiltActivity extends AppCompatActivity implements GeneratedComponentManager<Object> {

	/**
	 * Volatile, so a thread that sees it non-null also sees a fully built manager; it is written
	 * only while componentLock is held.
	 */
	private volatile ActivityComponentManager componentManager;

	private final Object componentLock = new Object();

	/**
	 * Set before inject runs, so a repeated context event never injects twice.
	 */
	private boolean injected = false;

	BaseHiltActivity() {

		setupInjection();
	}

	private void setupInjection() {
		addOnContextAvailableListener(new OnContextAvailableListener() {
			@Override
			public void onContextAvailable(Context context) {
				injectActivity();
			}
		});
	}

	// Generated instance
	@Override
	public final Object generatedComponent() {
		return getComponentManager().generatedComponent();
	}

	// ViewModels
	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
	}

	public final ActivityComponentManager getComponentManager() {
		if (componentManager == null) {
			synchronized (componentLock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}

		return componentManager;
	}

	protected ActivityComponentManager createComponentManager() {
		return new ActivityComponentManager(this);
	}

	protected void injectActivity() {

		if (!injected) {
			injected = true;

			// Throws ClassCastException if the component does not implement ActivityInjector.
			final ActivityInjector injector = (ActivityInjector) generatedComponent();

			// The cast to MainActivity holds only when this instance really is a MainActivity.
			injector.inject(
					(MainActivity) UnsafeCasts.unsafeCast(BaseHiltActivity.this));
		}
	}
}
