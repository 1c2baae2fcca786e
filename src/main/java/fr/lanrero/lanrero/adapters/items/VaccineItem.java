package fr.lanrero.lanrero.adapters.items;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Base of the rows a VaccineAdapter lists.
 */
public abstract class VaccineItem extends AbstractFlexibleItem {
}
