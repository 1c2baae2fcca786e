package fr.lanrero.lanrero.utils.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/**
 * Camera that feeds its preview frames to a detector. Bare declaration: the camera is filled by
 * its own issue.
 */
public class BarcodeCameraSource {

    public void release() {
    }

    public static class Builder {

        private final Context context;
        private final Detector<?> detector;
        private int facing;
        private int previewWidth;
        private int previewHeight;
        private float fps;
        private String focusMode;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.previewWidth = width;
            this.previewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public BarcodeCameraSource build() {
            return new BarcodeCameraSource();
        }
    }
}
