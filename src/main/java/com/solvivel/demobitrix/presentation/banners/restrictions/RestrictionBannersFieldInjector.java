/*
 * Sets RestrictionBannersFragment's sharedPref field directly to the given SharedPrefManager; the
 * field must be visible from this package.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions;

import app.data.SharedPrefManager;

public final class RestrictionBannersFieldInjector {

	public static void injectSharedPref(RestrictionBannersFragment restrictionBannersFragment, SharedPrefManager sharedPref) {
		restrictionBannersFragment.sharedPref = sharedPref;
	}
}
