package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Base for IFlexible implementations. The three holder callbacks do nothing, and the five flags
 * start as enabled, not hidden, selectable, draggable and swipeable. Subclasses only have to supply
 * getLayoutRes().
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

	/**
	 * Changing a default here changes every item that does not call the matching setter.
	 */
	protected boolean mEnabled = true, mHidden = false, mSelectable = true, mDraggable = true, mSwipeable = true;

	@Override
	public void unbindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position) {
	}

	@Override
	public void onViewAttached(FlexibleAdapter<IFlexible> adapter, VH holder, int position) {
	}

	@Override
	public void onViewDetached(FlexibleAdapter<IFlexible> adapter, VH holder, int position) {
	}

	/**
	 * IFlexible declares only isEnabled(), so the flag can be changed only through this type.
	 */
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Accepts every item.
	 */
	@Override
	public boolean shouldNotifyChange(IFlexible newItem) {
		return true;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.mHidden = hidden;
	}

	@Override
	public boolean isHidden() {
		return mHidden;
	}

	@Override
	public void setSelectable(boolean selectable) {
		this.mSelectable = selectable;
	}

	@Override
	public boolean isSelectable() {
		return mSelectable;
	}

	@Override
	public void setDraggable(boolean draggable) {
		this.mDraggable = draggable;
	}

	@Override
	public boolean isDraggable() {
		return mDraggable;
	}

	/**
	 * IFlexible has no setSwipeable either; callers need this type to change the flag.
	 */
	public void setSwipeable(boolean swipeable) {
		this.mSwipeable = swipeable;
	}

	@Override
	public boolean isSwipeable() {
		return mSwipeable;
	}

	/**
	 * Returns getLayoutRes(), so overriding getLayoutRes() changes this value too.
	 */
	@Override
	public int getItemViewType() {
		return getLayoutRes();
	}

	/**
	 * Redeclared abstract so every concrete item must pick a layout, which also becomes its view
	 * type.
	 */
	@Override
	public abstract int getLayoutRes();

}
