package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class EmergencyContactAdapter extends FlexibleAdapter<EmergencyContactCardItem> {

    /**
     * Forwards items and listeners to FlexibleAdapter, with stable ids.
     */
    public EmergencyContactAdapter(@Nullable List<EmergencyContactCardItem> items, @Nullable Object listeners) {
        super(items, listeners, true);
    }

}
