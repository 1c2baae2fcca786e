// Stand-in for eu.davidea:flexible-adapter 5.0.x, class eu.davidea.flexibleadapter.FlexibleAdapter
// (no usable served build). Only the adapter side: the item contract (items.IFlexible,
// items.AbstractFlexibleItem, items.IFilterable) came with the first commit.
// Written from the app's calls; members the app calls only, plus the RecyclerView.Adapter overrides.
package eu.davidea.flexibleadapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * RecyclerView adapter over items that describe themselves: each item gives its layout
 * (getLayoutRes()), creates its holder (createViewHolder) and binds it (bindViewHolder).
 * The view type of an item is its getItemViewType() (the layout id), so a holder is inflated from
 * the layout of an item of that type. With stable ids, an item's id is its hashCode().
 * Filtering is synchronous: items implementing IFilterable keep their place when
 * filter(searchText) accepts them; an empty search text shows the whole list again.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/** Called by FlexibleViewHolder when an item view is clicked. */
	public interface OnItemClickListener {
		/**
		 * @return true if the click was handled
		 */
		boolean onItemClick(View view, int position);
	}

	/** Set from the listeners given to the constructor; read by FlexibleViewHolder. */
	public OnItemClickListener mItemClickListener;

	/** Items shown, in order. */
	private final List<T> mItems;
	/** Every item, whatever the filter; the same content as mItems while no filter is applied. */
	private final List<T> mOriginal;
	/** The text the current list was filtered with ("" = no filter). */
	private String mFilteredWith = "";
	/** The text the next filterItems() applies. */
	private String mSearchText = "";

	public FlexibleAdapter(@Nullable List<T> items) {
		this(items, null, false);
	}

	public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners) {
		this(items, listeners, false);
	}

	public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners, boolean stableIds) {
		mItems = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
		mOriginal = new ArrayList<T>(mItems);
		if (listeners instanceof OnItemClickListener) {
			mItemClickListener = (OnItemClickListener) listeners;
		}
		setHasStableIds(stableIds);
	}

	// ---- items ----

	/**
	 * @return the item at that position, or null when the position is out of range
	 */
	@Nullable
	public T getItem(int position) {
		if (position < 0 || position >= mItems.size()) return null;
		return mItems.get(position);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * @return the items shown now (after filtering), read-only
	 */
	@NonNull
	public final List<T> getCurrentItems() {
		return Collections.unmodifiableList(mItems);
	}

	/**
	 * Inserts an item at a position of the shown list (clamped to [0, size]).
	 */
	public boolean addItem(int position, @NonNull T item) {
		if (item == null) return false;
		int pos = Math.max(0, Math.min(position, mItems.size()));
		// Keep the full list in the same relative order: insert before the item now at pos.
		if (pos < mItems.size()) {
			int at = indexOfSame(mOriginal, mItems.get(pos));
			mOriginal.add(at < 0 ? mOriginal.size() : at, item);
		} else {
			mOriginal.add(item);
		}
		mItems.add(pos, item);
		notifyItemInserted(pos);
		return true;
	}

	/**
	 * Removes the item at that position of the shown list; an out-of-range position does nothing.
	 */
	public void removeItem(int position) {
		if (position < 0 || position >= mItems.size()) return;
		T item = mItems.remove(position);
		removeSame(mOriginal, item);
		notifyItemRemoved(position);
	}

	// Items may override equals, so lists are searched by identity.
	private static <E> int indexOfSame(List<E> list, E item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == item) return i;
		}
		return -1;
	}

	private static <E> void removeSame(List<E> list, E item) {
		int i = indexOfSame(list, item);
		if (i >= 0) list.remove(i);
	}

	// ---- filtering ----

	/**
	 * @return true when the text (trimmed, ignoring case) differs from the one the list is
	 * filtered with
	 */
	public boolean hasNewSearchText(@Nullable String newText) {
		return !normalize(newText).equals(mFilteredWith);
	}

	public void setSearchText(@Nullable String searchText) {
		mSearchText = normalize(searchText);
	}

	public String getSearchText() {
		return mSearchText;
	}

	/**
	 * Shows the items the search text accepts (all items when it is empty).
	 */
	public void filterItems() {
		// Runs on the calling thread and updates the list at once. The library's filterItems()
		// filters in a background task and applies the result later.
		mItems.clear();
		if (mSearchText.isEmpty()) {
			mItems.addAll(mOriginal);
		} else {
			for (T item : mOriginal) {
				if (item instanceof IFilterable && ((IFilterable<String>) item).filter(mSearchText)) {
					mItems.add(item);
				}
			}
		}
		mFilteredWith = mSearchText;
		notifyDataSetChanged();
	}

	private static String normalize(String text) {
		return text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
	}

	// ---- RecyclerView.Adapter ----

	@Override
	public int getItemViewType(int position) {
		T item = getItem(position);
		return item == null ? 0 : item.getItemViewType();
	}

	@Override
	public long getItemId(int position) {
		T item = getItem(position);
		return item == null ? RecyclerView.NO_ID : item.hashCode();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		T item = itemOfType(viewType);
		if (item == null) {
			throw new IllegalStateException("No item with view type " + viewType);
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutRes(), parent, false);
		return item.createViewHolder(view, this);
	}

	private T itemOfType(int viewType) {
		for (T item : mItems) {
			if (item.getItemViewType() == viewType) return item;
		}
		for (T item : mOriginal) {
			if (item.getItemViewType() == viewType) return item;
		}
		return null;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		onBindViewHolder(holder, position, Collections.emptyList());
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
		T item = getItem(position);
		if (item != null) {
			item.bindViewHolder(this, holder, position, payloads);
		}
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		int position = holder.getAdapterPosition();
		T item = getItem(position);
		if (item != null) item.unbindViewHolder(this, holder, position);
	}

	@Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		int position = holder.getAdapterPosition();
		T item = getItem(position);
		if (item != null) item.onViewAttached(this, holder, position);
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		int position = holder.getAdapterPosition();
		T item = getItem(position);
		if (item != null) item.onViewDetached(this, holder, position);
	}
}
