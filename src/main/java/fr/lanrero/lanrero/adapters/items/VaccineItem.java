package fr.lanrero.lanrero.adapters.items;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Row of a VaccineAdapter list. Bare declaration.
 */
public abstract class VaccineItem extends AbstractFlexibleItem {
}
