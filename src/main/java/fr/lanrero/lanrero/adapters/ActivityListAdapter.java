package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class ActivityListAdapter extends FlexibleAdapter<ActivityCardItem> {

	/**
	 * Passes items and listeners to FlexibleAdapter, with stable ids.
	 */
	public ActivityListAdapter(@Nullable List<ActivityCardItem> items, @Nullable Object listeners) {
		super(items, listeners, true);
	}

}
