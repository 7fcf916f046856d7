/*
 * Supplies the start screen's view-model key: StartViewModel's fully qualified class name, passed
 * through Dagger's null check for provided values.
 */
package com.solvivel.demobitrix.presentation.start;

import dagger.internal.Preconditions;

import injection.ViewModelKeyProvider;

public final class StartViewModelKey implements ViewModelKeyProvider {
	/**
	 * Built from the StartViewModelName string, so changing that string changes the key.
	 */
	public static String getKey() {
		return Preconditions.checkNotNullFromProvides(StartViewModelName.getClassName());
	}
}
