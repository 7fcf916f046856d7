/*
 * Returns MainViewModelName's class-name string, passed through Dagger's null check, which throws
 * if the value is null.
 */
package com.solvivel.demobitrix.presentation.main;

import dagger.internal.Preconditions;

import injection.ViewModelKeyProvider;

public final class MainViewModelKey implements ViewModelKeyProvider {
	public static String getKey() {
		return Preconditions.checkNotNullFromProvides(MainViewModelName.getClassName());
	}
}
