/*
 * Array adapter whose dropdown list shows every item except position 0, which is replaced by an
 * invisible, zero-height view; the closed spinner is left to the base class.
 */
package fr.lanrero.lanrero.customViews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Adapter that hides the first item in its dropdown view
public class HiddenFirstItemArrayAdapter<T> extends ArrayAdapter<T> {

    public HiddenFirstItemArrayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Hide first item
        if (position == 0) {
            TextView v = new TextView(this.getContext());
            v.setVisibility(View.GONE);
            v.setHeight(0);
            return v;
        }
        // Passing null instead of convertView keeps the zero-height view built for position 0 from
        // being recycled into a visible row.
        return super.getDropDownView(position, null, parent);
    }
}
