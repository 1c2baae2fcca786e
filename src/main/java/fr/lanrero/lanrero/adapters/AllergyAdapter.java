/*
 * FlexibleAdapter for allergy items; the constructor forwards the list and listeners and passes
 * true for stable ids.
 */
package fr.lanrero.lanrero.adapters;

import android.support.annotation.Nullable;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import fr.lanrero.lanrero.adapters.items.AllergyItem;

public class AllergyAdapter extends FlexibleAdapter<AllergyItem> {

    public AllergyAdapter(@Nullable List<AllergyItem> items, @Nullable Object listeners) {
        super(items, listeners, true);
    }

}
