package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Extends d with a boolean setter, two queries and a list of S items.
 */
public interface b_2<VH extends RecyclerView.ViewHolder, S extends d>
		extends d<VH> {

	void a(boolean value);

	boolean h();

	int i();

	List<S> j();

}
