package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class EventAdapter extends FlexibleAdapter<EventItem> {

    /**
     * Passes items and listeners to FlexibleAdapter, with stable ids.
     */
    public EventAdapter(@Nullable List<EventItem> items, @Nullable Object listeners) {
        super(items, listeners, true);
    }

}
