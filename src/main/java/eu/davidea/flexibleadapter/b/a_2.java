package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Base for d implementations. The three binding callbacks do nothing, and the five flags start as
 * true, false, true, true, true. Subclasses only have to supply g().
 */
public abstract class a_2<VH extends RecyclerView.ViewHolder> implements d<VH> {

	protected boolean a = true, b = false, c_3 = true, d_3 = true, e_3 = true;

	@Override
	public void a(FlexibleAdapter<d> adapter, VH holder, int position) {
	}

	@Override
	public void b(FlexibleAdapter<d> adapter, VH holder, int position) {
	}

	@Override
	public void c(FlexibleAdapter<d> adapter, VH holder, int position) {
	}

	public void a(boolean enabled) {
		this.a = enabled;
	}

	@Override
	public boolean a() {
		return a;
	}

	/**
	 * Accepts every item.
	 */
	@Override
	public boolean a(d item) {
		return true;
	}

	@Override
	public void b(boolean value) {
		this.b = value;
	}

	@Override
	public boolean b() {
		return b;
	}

	@Override
	public void c(boolean value) {
		this.c_3 = value;
	}

	@Override
	public boolean c() {
		return c_3;
	}

	@Override
	public void d(boolean value) {
		this.d_3 = value;
	}

	@Override
	public boolean d() {
		return d_3;
	}

	public void e(boolean value) {
		this.e_3 = value;
	}

	@Override
	public boolean e() {
		return e_3;
	}

	/**
	 * Returns g(), so overriding g() changes this value too.
	 */
	@Override
	public int f() {
		return g();
	}

	@Override
	public abstract int g();

}
