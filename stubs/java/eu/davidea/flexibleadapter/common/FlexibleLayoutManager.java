// Stand-in for eu.davidea:flexible-adapter 5.0.x, class
// eu.davidea.flexibleadapter.common.FlexibleLayoutManager (no usable served build). Only what the
// first commit's utils.LayoutUtils calls: the constructor and getOrientation().
package eu.davidea.flexibleadapter.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Reads layout facts from a RecyclerView's layout manager.
 */
public class FlexibleLayoutManager {

	private final RecyclerView recyclerView;

	public FlexibleLayoutManager(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	/**
	 * @return the orientation of a linear (or grid) or staggered layout manager; VERTICAL for
	 * anything else, including no layout manager
	 */
	public int getOrientation() {
		RecyclerView.LayoutManager lm = recyclerView == null ? null : recyclerView.getLayoutManager();
		if (lm instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) lm).getOrientation();
		}
		if (lm instanceof StaggeredGridLayoutManager) {
			return ((StaggeredGridLayoutManager) lm).getOrientation();
		}
		return RecyclerView.VERTICAL;
	}
}
