/*
 * Hands out one shared instance that builds File paths under the app's external files directory.
 * Any requested subfolder is created on demand.
 */
package fr.lanrero.lanrero.utils;

import android.content.Context;

import java.io.File;

public class AppFileManager {

	private static final String TAG = "AppFileManager";

	/**
	 * Singleton instance
	 */
	private static AppFileManager instance = null;

	/**
	 * Context
	 */
	private static Context appContext;

	/**
	 * External storage
	 */
	private File baseDir = null;

	private AppFileManager() {
		baseDir = appContext.getExternalFilesDir(null);
	}

	/**
	 * @return Unique instance of AppFileManager class
	 */
	public static final AppFileManager getInstance(final Context context) {
		if(instance == null) {
			// Only the context from the first call is kept. Later calls return the existing
			// instance and ignore their context.
			appContext = context;
			instance = new AppFileManager();
		}
		return(instance);
	}

	public File getFile(final String folder, final String fileName) {
		final File dir;
		// Example: folder "docs" with name "a.pdf" gives base/docs/a.pdf. An empty folder gives
		// base/a.pdf, with no doubled slash.
		final String fdir = folder.isEmpty() ? folder : folder+"/";
		dir = new File(baseDir.getPath()+"/"+fdir);
		if(!dir.exists()) {
			// The folder is created before the File is returned, so the caller can write to it
			// directly. The file itself is not created.
			dir.mkdirs();
		}
		return new File(baseDir.getPath() + "/" + fdir + fileName);
	}
}
