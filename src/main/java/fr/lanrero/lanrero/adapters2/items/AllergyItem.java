package fr.lanrero.lanrero.adapters2.items;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Row of an AllergyAdapter list. Bare declaration: the speciality row is the only one so far.
 */
public abstract class AllergyItem extends AbstractFlexibleItem {
}
