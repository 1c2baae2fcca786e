package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;

/**
 * a(T) takes a T and h() returns one, where T must extend e.
 */
public interface f<VH extends RecyclerView.ViewHolder, T extends e>
		extends d<VH> {

	void a(T item);

	T h();

}
