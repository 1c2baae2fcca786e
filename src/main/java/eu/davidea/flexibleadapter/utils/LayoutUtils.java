/*
 * Static helpers that turn a RecyclerView, a numeric mode or any object into a value or short name
 * for display or logging.
 */
package eu.davidea.flexibleadapter.utils;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

public final class LayoutUtils {

	public static int getOrientation(RecyclerView recyclerView) {
		return new eu.davidea.flexibleadapter.common.FlexibleLayoutManager(recyclerView).getOrientation();
	}

	@SuppressLint("SwitchIntDef")
	@NonNull
	public static String getModeName(int mode) {
		// Any mode other than 1 or 2, such as 0 or 7, falls back to IDLE.
		switch (mode) {
			case 1:
				return "SINGLE";
			case 2:
				return "MULTI";
			default:
				return "IDLE";
		}
	}

	@NonNull
	public static String getClassName(@Nullable Object object) {
		if (object == null) return "null";
		return object.getClass().getSimpleName();
	}
}
