/*
 * Returns StartViewModel's fully qualified class name as a fixed string, which StartViewModelKey
 * hands on as the key.
 */
package com.solvivel.demobitrix.presentation.start;

public final class StartViewModelName {
	/**
	 * A plain string literal, so it does not follow a rename or move of StartViewModel.
	 */
	public static String getClassName() {
		return "com.solvivel.demobitrix.presentation.start.StartViewModel";
	}
}
