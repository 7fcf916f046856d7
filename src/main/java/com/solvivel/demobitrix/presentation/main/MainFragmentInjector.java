/*
 * Cast target for the fragment component; HiltMainFragmentBase calls it to inject MainFragment.
 */
package com.solvivel.demobitrix.presentation.main;

public interface MainFragmentInjector {

	void inject(MainFragment fragment);
}
