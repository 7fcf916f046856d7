/*
 * Scans one barcode with the camera, stores its text in the activity-scoped shared ViewModel and
 * returns to the previous screen, asking for camera permission when it is missing.
 */
package com.solvivel.demobitrix.presentation.barcode

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.presentation.SharedViewModel

class BarcodeFragment : HiltBarcodeFragmentBase(R.layout.barcode_fragment) {

    /**
     * Activity-scoped, so the screen below sees the same instance and the stored code.
     */
    private val sharedViewModel: SharedViewModel by activityViewModels()

    private lateinit var scannerView: DecoratedBarcodeView

    /**
     * On a grant the scanner is resumed; a denial leaves it as it is.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) scannerView.resume()
        }

    /**
     * Gets the one decoded code; the main screen, back on top, opens the config's barcode
     * result_url followed by this code.
     */
    val callback = BarcodeCallback { result ->
        sharedViewModel.scannedBarcode = result.text
        findNavController().popBackStack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scannerView = view.findViewById(R.id.barcodeScanner)
        // decodeSingle delivers only the first decoded code, then stops calling back.
        scannerView.decodeSingle(callback)
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        // pause and resume keep the camera tied to the fragment's visible lifetime.
        scannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        scannerView.pause()
    }
}
