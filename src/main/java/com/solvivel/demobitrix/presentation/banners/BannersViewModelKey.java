/*
 * Returns BannersViewModelName's class-name string, passed through Dagger's null check, which
 * throws on null.
 */
package com.solvivel.demobitrix.presentation.banners;

import injection.ViewModelKeyProvider;

public final class BannersViewModelKey implements ViewModelKeyProvider {
	public static String getKey() {
		return dagger.internal.Preconditions.checkNotNullFromProvides(BannersViewModelName.getClassName());
	}
}
