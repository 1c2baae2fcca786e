// Stand-in for eu.davidea:flexible-adapter 5.0.x, class eu.davidea.viewholders.FlexibleViewHolder
// (no usable served build). Written from the app's calls: the (View, FlexibleAdapter) constructor
// and the item-click route to FlexibleAdapter.OnItemClickListener.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Holder that knows its adapter. When the adapter has an item-click listener, a click on the
 * item view is passed to it with the holder's adapter position.
 */
@SuppressWarnings("rawtypes")
public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	protected final FlexibleAdapter mAdapter;

	public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
		super(view);
		mAdapter = adapter;
		if (adapter != null && adapter.mItemClickListener != null) {
			view.setOnClickListener(this);
		}
	}

	/**
	 * @return the position of this holder's item in the adapter, or RecyclerView.NO_POSITION
	 */
	public int getFlexibleAdapterPosition() {
		return getAdapterPosition();
	}

	@Override
	public void onClick(View view) {
		int position = getFlexibleAdapterPosition();
		if (mAdapter != null && mAdapter.mItemClickListener != null && position != RecyclerView.NO_POSITION) {
			mAdapter.mItemClickListener.onItemClick(view, position);
		}
	}
}
