/*
 * Supplies BannersViewModel's fully qualified class name as a string for name-keyed lookups.
 */
package com.solvivel.demobitrix.presentation.banners;

public final class BannersViewModelName {
	/**
	 * A plain string literal, so it does not follow a rename or move of BannersViewModel.
	 */
	public static String getClassName() {
		return "com.solvivel.demobitrix.presentation.banners.BannersViewModel";
	}
}
