package eu.davidea.flexibleadapter.items;

import java.io.Serializable;

/**
 * An item that says whether it matches a Serializable filter value of type F.
 */
public interface IFilterable<F extends Serializable> {

	/**
	 * Returns true when this item matches constraint; F must be Serializable.
	 */
	boolean filter(F constraint);

}
