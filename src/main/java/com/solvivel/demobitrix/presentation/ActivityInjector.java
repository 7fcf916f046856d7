/*
 * Cast target for the activity component; BaseHiltActivity calls it to inject MainActivity.
 */
package com.solvivel.demobitrix.presentation;

public interface ActivityInjector {

	void inject(MainActivity activity);
}
