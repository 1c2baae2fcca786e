package fr.lanrero.lanrero.adapters2.items;

import eu.davidea.flexibleadapter.b.a_2;

/**
 * Row of an AllergyAdapter list. Bare declaration: the speciality row is the only one so far.
 */
public abstract class AllergyItem extends a_2 {
}
