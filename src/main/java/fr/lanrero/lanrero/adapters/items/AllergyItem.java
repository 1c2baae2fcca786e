package fr.lanrero.lanrero.adapters.items;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Row of an AllergyAdapter list. Bare declaration: the speciality row is the only one so far.
 */
public abstract class AllergyItem extends AbstractFlexibleItem {
}
