/*
 * Drives the legacy android.hardware.Camera and hands every preview frame to a vision Detector.
 * The Builder gathers the facing, the requested size, the frame rate and the focus mode. start
 * picks the first camera with the matching facing, sets the nearest supported preview size, the
 * rate, NV21 and the focus mode when supported, and then starts the preview. Each frame is wrapped
 * in a Frame with a rising id. stop frees the camera, and release also frees the detector.
 */
package fr.lanrero.lanrero.utils.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera that feeds its preview frames (NV21) to a detector, through android.hardware.Camera.
 */
public class BarcodeCameraSource {

    private final Detector<?> detector;
    /**
     * Compared with Camera.CameraInfo.facing. If left unset it is 0, which is the back-facing
     * value.
     */
    private final int facing;
    private final int previewWidth;
    private final int previewHeight;
    private final float fps;
    private final String focusMode;

    private Camera camera;
    /**
     * Counts the frames sent to the detector. It is never reset, so ids keep rising across
     * restarts.
     */
    private int frameId;

    private BarcodeCameraSource(Builder builder) {
        this.detector = builder.detector;
        this.facing = builder.facing;
        this.previewWidth = builder.previewWidth;
        this.previewHeight = builder.previewHeight;
        this.fps = builder.fps;
        this.focusMode = builder.focusMode;
    }

    /**
     * Opens the camera facing the requested way and shows its preview on the holder; each preview
     * frame goes to the detector. Throws IOException when no such camera can be opened.
     */
    public BarcodeCameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while a camera is open does nothing; after stop, start opens a camera
        // again.
        if (camera != null) {
            return this;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera facing " + facing);
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }

        Camera.Parameters parameters = camera.getParameters();
        // The supported preview size closest to the requested one
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The distance is the sum of the width and height differences, and a tie keeps the
                // earlier size. For a request of 1600x1024, 1920x1080 (376) beats 1280x720 (624).
                if (best == null || Math.abs(size.width - previewWidth) + Math.abs(size.height - previewHeight)
                        < Math.abs(best.width - previewWidth) + Math.abs(best.height - previewHeight)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        // The float rate is truncated, so 29.97 asks for 29.
        parameters.setPreviewFrameRate((int) fps);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A null or unsupported focus mode leaves the camera's default in place.
        if (focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        camera.setParameters(parameters);

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The size is read back from the camera, because the nearest supported size may
                // differ from the request, or no size was set at all.
                Camera.Size size = camera.getParameters().getPreviewSize();
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .build());
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            // The callback is cleared before release so that no further frame reaches the detector
            // from a released camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        // Also releases the detector that was handed to the Builder.
        detector.release();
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
            return new BarcodeCameraSource(this);
        }
    }
}
