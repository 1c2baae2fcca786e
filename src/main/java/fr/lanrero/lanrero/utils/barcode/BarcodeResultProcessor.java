/*
 * Turns each barcode that the MultiProcessor starts tracking into one listener call.
 */
package fr.lanrero.lanrero.utils.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives each detected barcode a tracker that hands it to the listener.
 */
public class BarcodeResultProcessor implements MultiProcessor.Factory<Barcode> {

    private final BarcodeProcessor.ResultListener listener;

    public BarcodeResultProcessor(BarcodeProcessor.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                // onNewItem fires once, when a barcode is first tracked, so later updates of the
                // same barcode do not reach the listener.
                listener.onBarcodeDetected(item);
            }
        };
    }
}
