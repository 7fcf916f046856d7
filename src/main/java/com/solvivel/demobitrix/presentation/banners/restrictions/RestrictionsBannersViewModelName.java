/*
 * Holds the fully qualified class name of RestrictionsBannersViewModel in this package as a
 * string.
 */
package com.solvivel.demobitrix.presentation.banners.restrictions;

public final class RestrictionsBannersViewModelName {

	public static String getClassName() {
		return "com.solvivel.demobitrix.presentation.banners.restrictions.RestrictionsBannersViewModel";
	}
}
