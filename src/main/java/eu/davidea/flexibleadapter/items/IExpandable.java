package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * An IFlexible that can be expanded to show its sub-items of type S.
 */
public interface IExpandable<VH extends RecyclerView.ViewHolder, S extends IFlexible>
		extends IFlexible<VH> {

	void setExpanded(boolean expanded);

	boolean isExpanded();

	int getExpansionLevel();

	/**
	 * S is bounded by IFlexible, so each sub-item can be bound like a top-level row.
	 */
	List<S> getSubItems();

}
