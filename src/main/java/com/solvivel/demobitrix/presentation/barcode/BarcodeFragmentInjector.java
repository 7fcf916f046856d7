/*
 * Cast target for the fragment component; HiltBarcodeFragmentBase calls it to inject
 * BarcodeFragment.
 */
package com.solvivel.demobitrix.presentation.barcode;

public interface BarcodeFragmentInjector {

	void inject(BarcodeFragment fragment);
}
