/*
 * Shows one patient as a row: name, access type name, a formatted time, and an age string. The
 * access type and its mode are resolved once from reference data in the constructor, and the mode
 * picks the colour of the access label. The item also filters by full name for the adapter's
 * search.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.AccessType;
import fr.lanrero.lanrero.models.PatientForPro;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.List;

public class PatientItem extends AbstractFlexibleItem implements IFilterable<String> {

    private PatientForPro patient;
    /**
     * Both fields are resolved from the same access type id when the item is built, and every
     * later bind reuses them.
     */
    private AccessType accessType;
    private CountryCodes.AccessMode accessMode;

    public PatientItem(PatientForPro patient) {
        this.patient = patient;
        accessType = ReferenceDataManager.getInstance().getAccessType(this.patient.getAccessTypeId());
        accessMode = ReferenceDataManager.getInstance().getAccessTypeKey(this.patient.getAccessTypeId());
        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    public PatientForPro getPatient() {
        return patient;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_patient;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    public PatientViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new PatientViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPatient(adapter, (PatientViewHolder) holder, position, payloads);
    }

    public void bindPatient(FlexibleAdapter adp, PatientViewHolder holder, int position, List payloads) {
        holder.nameView.setText(patient.getLastName() + " " + patient.getFirstName());
        holder.accessTypeView.setText(accessType.getName());
        holder.dateView.setText(DateFormatter.formatTime(patient.getTimestamp()));
        // The age goes through a formatted string resource with the age as its argument, using the
        // application context held by LanreRo.instance.
        holder.ageView.setText(LanreRo.instance.getApplicationContext().getString(R.string.age_pro, patient.getAge()));

        // Permanent access is shown in the accent colour, any other in the error colour
        if (accessMode == CountryCodes.AccessMode.PERMANENT)
            holder.accessTypeView.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
        else
            holder.accessTypeView.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_error));
    }

    /**
     * Builds the lower-cased "last first" name and matches when any query token, split on runs of
     * commas and spaces, occurs in it. For example, "dup, marie" matches Dupont Jean through
     * "dup". A query that starts with a separator yields an empty first token, which matches every
     * patient.
     */
    public boolean filter(String filter) {
        String[] tokens = filter.split("([, ]+)");

        for (String s : tokens)
            if ((patient.getLastName() + " " + patient.getFirstName()).toLowerCase().contains(s))
                return true;

        return false;
    }

    /**
     * An item equals only itself, so lookups by the item find it.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    /**
     * Looks up the four text views once, so each bind only sets their text and colour.
     */
    static class PatientViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView nameView;
        TextView accessTypeView;
        TextView dateView;
        TextView ageView;

        PatientViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            nameView = view.findViewById(R.id.txtName);
            accessTypeView = view.findViewById(R.id.txtAccessType);
            dateView = view.findViewById(R.id.txtCreationDate);
            ageView = view.findViewById(R.id.txtAge);
        }
    }

}
