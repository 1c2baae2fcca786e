package eu.davidea.flexibleadapter.items;

/**
 * An IFlexible whose holder is a FlexibleViewHolder; it adds no methods.
 */
public interface IHeader<VH extends eu.davidea.viewholders.FlexibleViewHolder>
		extends IFlexible<VH> {

}
