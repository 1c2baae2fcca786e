package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class AccessListAdapter extends FlexibleAdapter<AccessCardItem> {

	/**
	 * Passes items and listeners to FlexibleAdapter, with stable ids.
	 */
	public AccessListAdapter(@Nullable List<AccessCardItem> items, @Nullable Object listeners) {
		super(items, listeners, true);
	}

}
