/*
 * Cast target for the fragment component; HiltRestrictionsFragmentBase calls it to inject
 * RestrictionBannersFragment.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions;

public interface RestrictionBannersFragmentInjector {

	void inject(RestrictionBannersFragment fragment);
}
