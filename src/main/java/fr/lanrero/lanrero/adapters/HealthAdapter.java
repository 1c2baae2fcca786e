package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class HealthAdapter extends FlexibleAdapter<HealthItem> {


    /**
     * Passes items and listeners to FlexibleAdapter, with stable ids.
     */
    public HealthAdapter(@Nullable List<HealthItem> items, @Nullable Object listeners) {
        super(items, listeners, true);
    }

    /**
     * Health items have no sub-items, so there is nothing to expand or collapse.
     */
    public void setExpanded(boolean expanded) {
    }

}
