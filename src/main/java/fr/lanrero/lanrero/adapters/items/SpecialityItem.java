/*
 * Adapter row for a single Speciality. It uses the platform's one-line list layout, and its holder
 * looks up the layout's text1 view once. Binding then only writes the name into that view.
 */
package fr.lanrero.lanrero.adapters.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import fr.lanrero.lanrero.models.Speciality;

import java.util.List;

/**
 * Row that shows one speciality's name (the pro's specialities page, in an AllergyAdapter).
 */
public class SpecialityItem extends AllergyItem {

    private Speciality speciality;

    public SpecialityItem(Speciality speciality) {
        this.speciality = speciality;
    }

    @Override
    public int getLayoutRes() {
        // This id is also the view type, through AbstractFlexibleItem.getItemViewType, so all
        // SpecialityItems share one kind of holder.
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new SpecialityViewHolder(view, adapter);
    }

    /**
     * Payloads are ignored: each bind rewrites the whole name. The cast needs the holder to come
     * from createViewHolder above.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        ((SpecialityViewHolder) holder).nameText.setText(speciality.getName());
    }

    static class SpecialityViewHolder extends FlexibleViewHolder {

        TextView nameText;

        SpecialityViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Found once per holder, so a bind does no view search.
            nameText = view.findViewById(android.R.id.text1);
        }
    }
}
