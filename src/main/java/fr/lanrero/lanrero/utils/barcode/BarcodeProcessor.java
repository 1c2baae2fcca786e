package fr.lanrero.lanrero.utils.barcode;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Holder of the callback that receives the detected barcodes.
 */
public class BarcodeProcessor {

    /**
     * Called once for each newly tracked barcode, not for every frame it stays in view.
     */
    public interface ResultListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
