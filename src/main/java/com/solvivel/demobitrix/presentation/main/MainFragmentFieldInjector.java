package com.solvivel.demobitrix.presentation.main;

import app.ui.NetworkStatusLiveData;

import app.data.SharedPrefManager;

/**
 * Calling a method injects the dependency into the field of the given fragment.
 */
public final class MainFragmentFieldInjector {

	/**
	 * Sets connectionLiveData directly, so that field must stay visible within this package.
	 */
	public static void injectConnectionLiveData(MainFragment mainFragment, NetworkStatusLiveData connectionLiveData) {
		mainFragment.connectionLiveData = connectionLiveData;
	}

	/**
	 * Sets sharedPref directly.
	 */
	public static void injectSharedPref(MainFragment mainFragment, SharedPrefManager sharedPref) {
		mainFragment.sharedPref = sharedPref;
	}
}
