/*
 * Cast target for the fragment component; HiltBannersFragmentBase calls it to inject
 * BannersFragment.
 */
package com.solvivel.demobitrix.presentation.banners;

public interface BannersFragmentInjector {

	void inject(BannersFragment fragment);
}
