/*
 * FlexibleAdapter for doctor cards that also owns a swipe-reveal helper and an allClosed flag;
 * updateAllClosed derives the flag from each item's swipe state, toggleDeleteMode flips it, and
 * both redraw every row.
 */
package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class DoctorAdapter extends FlexibleAdapter<DoctorCardItem> {

    private final com.chauthai.swipereveallayout.ViewBinderHelper swipeHelper;

	private boolean allClosed = true;

    public DoctorAdapter(@Nullable List<DoctorCardItem> items, @Nullable Object listeners) {
        super(items, listeners, true);
        swipeHelper = new com.chauthai.swipereveallayout.ViewBinderHelper();
        // setOpenOnlyOne(true) makes the helper keep at most one row open at a time.
        swipeHelper.setOpenOnlyOne(true);
    }

    public com.chauthai.swipereveallayout.ViewBinderHelper getSwipeHelper() {
        return swipeHelper;
    }

    // true only when no item is open
    public void updateAllClosed() {
        allClosed = true;
        // Stops at the first swiped item; an empty list leaves allClosed true.
        for (DoctorCardItem item : getCurrentItems()) {
            if (item.isSwiped()) {
                allClosed = false;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isAllClosed() {
        return allClosed;
    }

    // opens every row for deletion, or closes them all
    public void toggleDeleteMode() {
        allClosed = !allClosed;
        notifyDataSetChanged();
    }


}
