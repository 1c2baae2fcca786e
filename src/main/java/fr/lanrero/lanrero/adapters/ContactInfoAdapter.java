package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class ContactInfoAdapter extends FlexibleAdapter<EmergencyHealthItem> {

    /**
     * Forwards items and listeners to FlexibleAdapter, with stable ids.
     */
    public ContactInfoAdapter(@Nullable List<EmergencyHealthItem> items, @Nullable Object listeners) {
        super(items, listeners, true);

    }

}
