package eu.davidea.flexibleadapter.b;

/**
 * Narrows d to holders of type eu.davidea.b.b_2 and adds no methods.
 */
public interface e<VH extends eu.davidea.b.b_2>
		extends d<VH> {

}
