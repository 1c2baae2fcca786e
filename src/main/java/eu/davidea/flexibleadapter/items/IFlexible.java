/*
 * Contract that every adapter row implements: the adapter reads the layout and view type, has the
 * item build and fill its holder, tells it when that holder is attached, detached or unbound, and
 * checks its enabled, hidden, selectable, draggable and swipeable flags. AbstractFlexibleItem
 * gives defaults for everything except getLayoutRes, createViewHolder and bindViewHolder.
 */
package eu.davidea.flexibleadapter.items;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * An item of a FlexibleAdapter: it gives its layout, creates its holder of type VH and binds it.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

	/**
	 * AbstractFlexibleItem returns this id as the view type as well, so items sharing a layout
	 * share a view type.
	 */
	@LayoutRes
	int getLayoutRes();

	VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

	void unbindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position);

	void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);

	void onViewAttached(FlexibleAdapter<IFlexible> adapter, VH holder, int position);

	void onViewDetached(FlexibleAdapter<IFlexible> adapter, VH holder, int position);

	boolean isEnabled();

	/**
	 * AbstractFlexibleItem always answers true.
	 */
	boolean shouldNotifyChange(IFlexible newItem);

	void setHidden(boolean hidden);

	boolean isHidden();

	void setSelectable(boolean selectable);

	boolean isSelectable();

	void setDraggable(boolean draggable);

	boolean isDraggable();

	boolean isSwipeable();

	int getItemViewType();

}
