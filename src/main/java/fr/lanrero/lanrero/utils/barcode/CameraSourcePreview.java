package fr.lanrero.lanrero.utils.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * View that shows the preview of a BarcodeCameraSource. Bare declaration: the preview is filled
 * by its own issue.
 */
public class CameraSourcePreview extends ViewGroup {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(BarcodeCameraSource cameraSource) throws IOException {
    }

    public void stop() {
    }

    public void release() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
