package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class EmergencyContactAdapter2 extends FlexibleAdapter<EmergencyContactItem> {


	/**
	 * Forwards items and listeners to FlexibleAdapter, with the third argument always true.
	 */
	public EmergencyContactAdapter2(@Nullable List<EmergencyContactItem> items, @Nullable Object listeners) {
		super(items, listeners, true);
	}

}
