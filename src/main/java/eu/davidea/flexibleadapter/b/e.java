package eu.davidea.flexibleadapter.b;

/**
 * Narrows d to holders of type FlexibleViewHolder and adds no methods.
 */
public interface e<VH extends eu.davidea.viewholders.FlexibleViewHolder>
		extends d<VH> {

}
