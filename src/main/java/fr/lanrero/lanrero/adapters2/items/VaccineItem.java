package fr.lanrero.lanrero.adapters2.items;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Row of a VaccineAdapter list. Bare declaration.
 */
public abstract class VaccineItem extends AbstractFlexibleItem {
}
