/*
 * Supplies the patient profile pager, with one page and one tab view per ProfileMenuItem constant
 * in declaration order. A position indexes directly into ProfileMenuItem.values(), so getCount,
 * getItem and getTabView stay aligned as long as they share that enum. instantiateItem records
 * each attached page in a position map that destroyItem clears, and getFragmentAt reads that map,
 * returning null for a page not currently attached.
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
import fr.lanrero.lanrero.utils.CountryCodes.ProfileMenuItem;
import fr.lanrero.lanrero.views.AccessListFragment;
import fr.lanrero.lanrero.views.ActivityListFragment;
import fr.lanrero.lanrero.views.BasePermissionFragment;
import fr.lanrero.lanrero.views.PatientContactInfoFragment;
import fr.lanrero.lanrero.views.ProfilePatientEmergencyContactFragment;
import fr.lanrero.lanrero.views.ProfilePatientSubscriptionFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Pages attached now, keyed by position; each must be a BasePermissionFragment, since
     * instantiateItem casts to it.
     */
    private SparseArray<BasePermissionFragment> fragments = new SparseArray<>();

    private Context context;


    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public BasePermissionFragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    public View getTabView(int position) {
        ProfileMenuItem profileMenuItem = ProfileMenuItem.values()[position];
        // Inflated with a null root, so layout params from the XML root are not applied until the
        // caller attaches the view.
        View tabView = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        ImageView imageView = tabView.findViewById(R.id.img);
        imageView.setImageResource(profileMenuItem.icon);

        TextView textView = tabView.findViewById(R.id.txt);
        textView.setText(profileMenuItem.label);
        return tabView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return ProfileMenuItem.values().length;
    }

    @Override
    public Fragment getItem(int position) {

        ProfileMenuItem profileMenuItem = ProfileMenuItem.values()[position];

        switch (profileMenuItem) {

            case CONTACT_INFO:
                return PatientContactInfoFragment.newInstance();

            case EMERGENCY_CONTACT:
                return ProfilePatientEmergencyContactFragment.newInstance();

            case ACCESS:
                return AccessListFragment.newInstance();

            case ACTIVITY:
                return ActivityListFragment.newInstance();

            case SUBSCRIPTION:
                return ProfilePatientSubscriptionFragment.newInstance();

            // Constants not listed above reach Fragment.instantiate with an empty class name.
            default:
                return Fragment.instantiate(context, "");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns an existing or restored page when one exists and otherwise calls getItem;
        // either way it is stored under its position.
        BasePermissionFragment fragment = (BasePermissionFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }
}
