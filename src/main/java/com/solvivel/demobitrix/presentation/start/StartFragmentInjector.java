/*
 * Lets the fragment component fill StartFragment's fields; AppComponent's FragmentLevel implements
 * it.
 */
package com.solvivel.demobitrix.presentation.start;

/**
 * Implemented by the generated component; injectFragment casts to it.
 */
public interface StartFragmentInjector {

	void inject(StartFragment fragment);
}
