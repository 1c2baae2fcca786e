package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * A list of EmergencyContactItem rows that adds nothing beyond the constructor.
 */
public class ConsultationEmergencyContactAdapter extends FlexibleAdapter<EmergencyContactItem> {


	/**
	 * Forwards items and listeners to FlexibleAdapter, with stable ids.
	 */
	public ConsultationEmergencyContactAdapter(@Nullable List<EmergencyContactItem> items, @Nullable Object listeners) {
		super(items, listeners, true);
	}

}
