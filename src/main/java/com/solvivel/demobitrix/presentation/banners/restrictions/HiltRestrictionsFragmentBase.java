/*
 * Gives RestrictionBannersFragment a Hilt fragment component, a wrapped context and one-time field
 * injection. Attaching runs setupContext, which builds the context wrapper and reads the
 * getContext-fix flag only once. It then runs injectFragment, which casts generatedComponent to
 * RestrictionBannersFragmentInjector and injects this fragment. The component manager is made on
 * first use under double-checked locking. getContext and the inflater from onGetLayoutInflater
 * both use wrappers built by FragmentComponentManager for this fragment.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class HiltRestrictionsFragmentBase extends Fragment
		implements GeneratedComponentManager<Object> {

	/**
	 * Null until the first attach or getContext call; after that the same wrapper is always
	 * returned.
	 */
	private ContextWrapper contextWrapper;

	private boolean disableGetContextFix;

	/**
	 * Volatile, so the double-checked read in getComponentManager never sees a half-built manager.
	 */
	private volatile FragmentComponentManager componentManager;

	private final Object componentLock = new Object();

	/**
	 * Guards injectFragment, so repeated attach calls inject only once per instance.
	 */
	private boolean injected = false;

	HiltRestrictionsFragmentBase() {}

	HiltRestrictionsFragmentBase(int contentLayoutId) {
		super(contentLayoutId);
	}

	private void setupContext() {

		if (contextWrapper == null) {
			contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
			disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
		}
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		final LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
		// Clones the inflater onto a fragment-bound wrapper, so views inflated here resolve
		// through this fragment.
		return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
	}

	@Override
	public final Object generatedComponent() {
		return getComponentManager().generatedComponent();
	}

	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
	}

	public final FragmentComponentManager getComponentManager() {
		if (componentManager == null) {
			synchronized (componentLock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}
		return componentManager;
	}

	protected FragmentComponentManager createComponentManager() {
		return new FragmentComponentManager(this);
	}

	protected void injectFragment() {

		if (!injected) {
			// Marked before inject runs, so the skip also holds if inject throws or is re-entered.
			injected = true;

			// Throws ClassCastException if the component does not implement
			// RestrictionBannersFragmentInjector.
			final RestrictionBannersFragmentInjector injector = (RestrictionBannersFragmentInjector) generatedComponent();

			injector.inject((RestrictionBannersFragment) UnsafeCasts.unsafeCast(HiltRestrictionsFragmentBase.this));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		final ContextWrapper contextWrapper = this.contextWrapper;
		// Rejects a second attach to a different activity, since the kept wrapper would still
		// refer to the first one.
		Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
				"onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
		setupContext();
		injectFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Setup and injection run here too, so both attach paths leave the fragment ready; the
		// guards make repeats harmless.
		setupContext();
		injectFragment();
	}

	@Override
	public Context getContext() {
		// Detached, with the getContext fix in force: return null, as a plain Fragment would.
		if (super.getContext() == null && !disableGetContextFix) {
			return null;
		}
		// A detached fragment with the fix disabled still gets the wrapper kept from its last
		// attach.
		setupContext();
		return contextWrapper;
	}
}
