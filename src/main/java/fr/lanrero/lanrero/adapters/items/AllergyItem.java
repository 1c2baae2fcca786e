package fr.lanrero.lanrero.adapters.items;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Base of the rows an AllergyAdapter lists; the pro's speciality row (SpecialityItem) is one.
 */
public abstract class AllergyItem extends AbstractFlexibleItem {
}
