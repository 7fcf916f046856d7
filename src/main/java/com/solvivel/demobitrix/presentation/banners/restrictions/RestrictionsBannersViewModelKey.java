/*
 * Returns the class name from RestrictionsBannersViewModelName, passed through Dagger's null
 * check, which throws if the value is null.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions;

import injection.ViewModelKeyProvider;

public final class RestrictionsBannersViewModelKey implements ViewModelKeyProvider {

	public static String getKey() {
		return dagger.internal.Preconditions.checkNotNullFromProvides(RestrictionsBannersViewModelName.getClassName());	}
}
