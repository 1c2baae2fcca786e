package eu.davidea.flexibleadapter.b;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Contract that a_2 implements. g() is annotated as a layout resource id, and a(View, adapter)
 * returns a holder of type VH.
 */
public interface d<VH extends RecyclerView.ViewHolder> {

	@LayoutRes
	int g();

	VH a(View view, FlexibleAdapter<d> adapter);

	void a(FlexibleAdapter<d> adapter, VH holder, int position);

	void a(FlexibleAdapter<d> adapter, VH holder, int position, List<Object> payloads);

	void b(FlexibleAdapter<d> adapter, VH holder, int position);

	void c(FlexibleAdapter<d> adapter, VH holder, int position);

	boolean a();

	boolean a(d item);

	void b(boolean value);

	boolean b();

	void c(boolean value);

	boolean c();

	void d(boolean value);

	boolean d();

	boolean e();

	int f();

}
