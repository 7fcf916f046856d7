package com.solvivel.demobitrix.presentation.main;

import hiltkeys.ViewModelKeys;

import injection.ViewModelKeyProvider;

public final class MainViewModelKey implements ViewModelKeyProvider {
	/**
	 * Built from the MainViewModelName string, so changing that string changes the key.
	 */
	public static String getKey() {
		return ViewModelKeys.createKey(MainViewModelName.getClassName());
	}
}
