package me.welretor.leads;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * The zbar scanner view without its camera and native decoder (libiconv/libzbar can't load here): the scanner's
 * result is handed to the activity's result handler by the test, as the decoder would after a camera frame.
 */
@Implements(ZBarScannerView.class)
public class ShadowZBarScannerView extends org.robolectric.shadows.ShadowViewGroup {

    /**
     * Replaces the view's static initializer with nothing, so the native libraries are never
     * loaded.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * No camera and no decoder are set up. Results come from the test instead.
     */
    @Implementation
    protected void setupScanner() {
    }
}
