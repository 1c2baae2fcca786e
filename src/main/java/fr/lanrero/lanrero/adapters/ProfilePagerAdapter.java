/*
 * Supplies the professional profile pager, with a page and a tab view for each ProProfileTab
 * constant, indexed by the constant's position in values(). getItem builds the page and getTabView
 * its tab, while instantiateItem and destroyItem keep a position map of attached pages that
 * getFragmentAt reads, returning null for a detached position.
 */
package fr.lanrero.lanrero.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.utils.CountryCodes.ProProfileTab;
import fr.lanrero.lanrero.views.BasePermissionFragment;
import fr.lanrero.lanrero.views.ProContactInfoFragment;
import fr.lanrero.lanrero.views.ProSpecialityFragment;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Holds only attached pages; destroyItem removes an entry before the base class releases the
	 * page.
	 */
	private SparseArray<BasePermissionFragment> fragments = new SparseArray<>();

	private Context context;

	public ProfilePagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	public BasePermissionFragment getFragmentAt(int position) {

		return fragments.get(position);
	}

	public View getTabView(int position) {

		// A position outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
		ProProfileTab proProfileTab = ProProfileTab.values()[position];
		View tabView = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
		ImageView imageView = tabView.findViewById(R.id.img);
		imageView.setImageResource(proProfileTab.icon);

		TextView textView = tabView.findViewById(R.id.txt);
		textView.setText(proProfileTab.label);
		return tabView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return ProProfileTab.values().length;
	}

	@Override
	public Fragment getItem(int position) {
		ProProfileTab proProfileTab = ProProfileTab.values()[position];

		// CONTACT_INFO and SPECIALITY get their own fragments; any other constant reaches the
		// default branch.
		switch (proProfileTab) {

			case CONTACT_INFO:
				return ProContactInfoFragment.newInstance();

			case SPECIALITY:
				return ProSpecialityFragment.newInstance();

			default:
				return Fragment.instantiate(context, "");

		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The stored page comes from super, which reuses a restored fragment when one exists.
		BasePermissionFragment fragment = (BasePermissionFragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

}
