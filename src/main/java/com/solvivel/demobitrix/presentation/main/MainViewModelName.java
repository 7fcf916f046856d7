package com.solvivel.demobitrix.presentation.main;

public final class MainViewModelName {
	/**
	 * A plain string literal, so it does not follow a rename or move of MainViewModel.
	 */
	public static String getClassName() {
		return "com.solvivel.demobitrix.presentation.main.MainViewModel";
	}
}
