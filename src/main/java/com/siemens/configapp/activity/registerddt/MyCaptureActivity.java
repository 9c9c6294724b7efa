/*
 * Extends the journeyapps CaptureActivity and returns its DecoratedBarcodeView unchanged, so
 * scanning behaves exactly as in the parent class.
 */
package com.siemens.configapp.activity.registerddt;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Customizable barcode scanner
 */
public class MyCaptureActivity extends CaptureActivity {

    /**
     * @return the barcode scanner view
     */
    @Override
    protected DecoratedBarcodeView initializeContent() {

        return super.initializeContent();
    }
}
