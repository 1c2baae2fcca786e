/*
 * Lets the user pick an image or PDF from a document chooser that also offers the camera, then
 * copies the result into the app's cache and returns that copy. getPickerIntent must run first,
 * because it creates the camera target that getPickedFile falls back on when the result carries no
 * URI. getPickedFile copies the stream, can rename it, and passes the copy through fitImage, which
 * checks image sizes and scales large images down. readBytes then reads the last successful copy
 * back from disk.
 */
package fr.lanrero.lanrero.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo or a document through Android's own chooser (files, or a new photo from the
 * camera) and reads it back. The picked file is a copy in the app's cache, so its owner may delete
 * it; an image larger than the configured size is scaled down.
 */
public class FilePicker {

    private FilePickerConfig config;
    /**
     * Where the camera writes the photo it takes; its result carries no data.
     */
    private File cameraFile;
    /**
     * Result of the last successful getPickedFile. It is reset to null when that call starts, so
     * after a failed pick readBytes returns null.
     */
    private PickedFile pickedFile;

    public FilePicker(FilePickerConfig config) {
        this.config = config;
    }

    public Intent getPickerIntent() {
        Intent files = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        files.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        Intent chooser = Intent.createChooser(files, null);

        File dir = new File(config.context.getCacheDir(), "camera");
        dir.mkdirs();
        // Each call makes a new timestamped target and drops the previous one, so getPickedFile
        // only sees the photo from the latest chooser.
        cameraFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through this FileProvider URI. The provider's configured paths
        // must cover the cache's camera directory, or getUriForFile throws
        // IllegalArgumentException. The grant flags let the camera app write there.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(config.context, config.context.getPackageName() + ".files", cameraFile));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    /**
     * The file the chooser answered with: the content it returns, or else the camera's photo.
     * Nothing picked gives FilePickerCancelException; content the app may not read gives
     * FilePickerPermissionException.
     */
    public PickedFile getPickedFile(Intent data) throws IOException, FilePickerPermissionException, FilePickerCancelException {
        pickedFile = null;
        Uri uri = data == null ? null : data.getData();
        InputStream in;
        String name;
        // With no URI the result is taken to be the camera's. A camera file that is absent or
        // empty (length 0) means no photo was taken, so the pick counts as cancelled.
        if (uri == null) {
            if (cameraFile == null || cameraFile.length() == 0) {
                throw new FilePickerCancelException();
            }
            in = new FileInputStream(cameraFile);
            name = cameraFile.getName();
        } else {
            try {
                in = config.context.getContentResolver().openInputStream(uri);
            } catch (SecurityException e) {
                throw new FilePickerPermissionException();
            }
            if (in == null) {
                throw new FilePickerCancelException();
            }
            name = displayName(uri);
        }
        // Only the extension after the last dot survives a forced name: with "profile", "a.tar.gz"
        // becomes "profile.gz" and "scan" becomes "profile".
        if (!config.name.isEmpty()) {
            name = config.name + (name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')));
        }

        File dir = new File(config.context.getCacheDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the copy; finally closes the
            // input even when a write fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The camera file is deleted after any successful copy, whichever branch supplied the
        // data.
        if (cameraFile != null) {
            cameraFile.delete();
        }
        // fitImage may rewrite the copy as a smaller JPEG, or delete it and throw; when it throws,
        // pickedFile stays null.
        fitImage(file);

        pickedFile = new PickedFile();
        pickedFile.file = file;
        pickedFile.name = name;
        return pickedFile;
    }

    /**
     * Returns null while nothing is picked.
     */
    public byte[] readBytes() throws IOException {
        return pickedFile == null ? null : read(pickedFile.file);
    }

    private static byte[] read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // The loop stops once the array sized from the file length is full, or earlier if the
            // stream ends first.
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
        }
        return bytes;
    }

    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = config.context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Uses the provider's DISPLAY_NAME when the query returns a row. If the query throws a
            // runtime exception, only this step is skipped.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Slashes become underscores so the name stays a single file inside the picked directory.
        // With neither a display name nor a path segment, a timestamped "file_" name is used.
        return name == null || name.isEmpty() ? "file_" + System.currentTimeMillis() : name.replace('/', '_');
    }

    /**
     * An image (not a document) smaller than the minimum side is refused; one larger than the
     * maximum side is scaled down to it and stored again as JPEG.
     */
    private void fitImage(File file) throws IOException {
        byte[] data = read(file);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decoding only the bounds reads just the header. Anything that is not a decodable image,
        // such as a PDF, leaves both sizes at zero or below and is kept unchanged.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return;
        }
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        // The shorter side is checked against minSize and the longer side against maxSize. With 70
        // and 1500, 60x2000 is refused, and 4000x3000 scales by 0.375 to 1500x1125. A maxSize of 0
        // or less turns scaling off.
        if (Math.min(bounds.outWidth, bounds.outHeight) < config.minSize) {
            file.delete();
            throw new IOException("image smaller than " + config.minSize + " px");
        }
        if (config.maxSize <= 0 || side <= config.maxSize) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return;
        }
        float scale = (float) config.maxSize / side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bounds.outWidth * scale), Math.round(bounds.outHeight * scale), true);
        try (OutputStream out = new FileOutputStream(file)) {
            // The scaled bitmap overwrites the same file as a JPEG at quality 90.
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public static class FilePickerConfig {

        private Context context;
        private String name;
        private int minSize;
        private int maxSize;
        private int cropSize;
        private boolean cropEnabled;
        private int requestCode;

        /**
         * name: the name given to the picked file (its extension kept); empty keeps the file's own.
         */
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
