/*
 * Reads the default display's size in pixels through the window manager, one axis per method. Each
 * method returns 0 when the context gives no window manager.
 */
package fr.lanrero.lanrero.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenSize {

	/*
	 * Gets the screen width
	 */
	public static final int getScreenWidth(final Context context) {
		final Point size = new Point();
		final WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Without a manager, the Point keeps its initial 0, 0.
		if(manager != null) {
			manager.getDefaultDisplay().getSize(size);
		}

		return( size.x );
	}

	/*
	 * Gets the screen height
	 */
	public static final int getScreenHeight(final Context context) {
		final Point size = new Point();
		final WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if(manager != null) {
			manager.getDefaultDisplay().getSize(size);
		}

		return( size.y );
	}
}
