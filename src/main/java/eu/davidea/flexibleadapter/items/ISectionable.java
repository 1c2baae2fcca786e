package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An IFlexible that belongs to a header of type T.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, T extends IHeader>
		extends IFlexible<VH> {

	/**
	 * T is bounded by IHeader, so a header's holder is always a FlexibleViewHolder.
	 */
	void setHeader(T header);

	T getHeader();

}
