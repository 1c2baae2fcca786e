package fr.lanrero.lanrero.adapters2.items;

import eu.davidea.flexibleadapter.b.a_2;

/**
 * Row of a VaccineAdapter list. Bare declaration.
 */
public abstract class VaccineItem extends a_2 {
}
