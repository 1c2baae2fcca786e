package fr.lanrero.lanrero.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Picks a photo or a document (camera or files) and reads it back. Bare declaration: the picking
 * is filled by its own issue.
 */
public class FilePicker {

    private FilePickerConfig config;

    public FilePicker(FilePickerConfig config) {
        this.config = config;
    }

    public Intent getPickerIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    }

    /**
     * Returns null while nothing is picked.
     */
    public PickedFile getPickedFile(Intent data) throws IOException, FilePickerPermissionException, FilePickerCancelException {
        return null;
    }

    /**
     * Returns null while nothing is picked.
     */
    public byte[] readBytes() throws IOException {
        return null;
    }

    public static class FilePickerConfig {

        private Context context;
        private String name;
        private int minSize;
        private int maxSize;
        private int cropSize;
        private boolean cropEnabled;
        private int requestCode;

        public FilePickerConfig(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        public void setSizeLimits(int minSize, int maxSize) {
            this.minSize = minSize;
            this.maxSize = maxSize;
        }

        public void setCropEnabled(int cropSize, boolean cropEnabled) {
            this.cropSize = cropSize;
            this.cropEnabled = cropEnabled;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }
    }

    public static class PickedFile {
        public File file;
        public String name;
    }

    public static class FilePickerPermissionException extends Exception {
    }

    public static class FilePickerCancelException extends Exception {
    }
}
