package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class PatientAdapter extends FlexibleAdapter<PatientItem> {

	/**
	 * Passes items and listeners to FlexibleAdapter, with stable ids.
	 */
	public PatientAdapter(@Nullable List<PatientItem> items, @Nullable Object listeners) {
		super(items, listeners, true);
	}

}
