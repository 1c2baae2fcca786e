package fr.lanrero.lanrero.adapters2;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import fr.lanrero.lanrero.adapters.EventItem;

public class EventAdapter extends FlexibleAdapter<EventItem> {

    /**
     * Passes items and listeners to FlexibleAdapter, with the third argument fixed to true.
     */
    public EventAdapter(@Nullable List<EventItem> items, @Nullable Object listeners) {
        super(items, listeners, true);
    }

}
