/*
 * Turns off the shifting layout of a bottom navigation bar with more than three items. It clears a
 * private field of the bar's menu view through reflection, then updates each item view to match.
 */
package fr.lanrero.lanrero.utils;

import android.annotation.SuppressLint;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;

import java.lang.reflect.Field;

public class ShiftModeUtils {

	private static final String TAG = "ShiftModeUtils";

	@SuppressLint("RestrictedApi")
	public static void disableShiftMode(BottomNavigationView navigationView) {
		// Assumes the menu view is the navigation view's first child.
		BottomNavigationMenuView menuView = (BottomNavigationMenuView)navigationView.getChildAt(0);
		final int bottomMenuLength = menuView.getChildCount();
		if(bottomMenuLength > 3) {
			try {
				Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
				shiftingMode.setAccessible(true);
				shiftingMode.setBoolean(menuView, false);
				// This only resets the Field object's access flag; the value written above stays.
				shiftingMode.setAccessible(false);

				for(int i = 0; i < bottomMenuLength; ++i) {
					BottomNavigationItemView itemView = (BottomNavigationItemView)menuView.getChildAt(i);
					itemView.setShifting(false);
					// Re-applying the checked state refreshes each item's appearance once shifting
					// is off.
					itemView.setChecked(itemView.getItemData().isChecked());
				}
			} catch(NoSuchFieldException e) {
				// If the field is absent, the bar keeps shifting and only a log entry is written.
				Log.e(TAG, "disableShiftMode - Unable to get shift mode field", e);
			} catch(IllegalAccessException e) {
				Log.e(TAG, "disableShiftMode - Unable to change value of shift mode", e);
			}
		}
	}
}
