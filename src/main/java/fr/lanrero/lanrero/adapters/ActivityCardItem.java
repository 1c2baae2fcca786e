/*
 * Renders one Activity as a read-only card in a FlexibleAdapter list. The constructor takes the
 * visibility and access type tables from ReferenceDataManager. bind looks up the activity's ids in
 * those tables to get the type name and pick the visibility icon. Colours depend on the doctor
 * flag and, for non-doctor activities, on whether the access type's mode is PERMANENT. The card
 * has no listeners and ignores payloads.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;
import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.AccessType;
import fr.lanrero.lanrero.models.Activity;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.List;

public class ActivityCardItem extends AbstractFlexibleItem {

    private Activity activity;
    /**
     * Reference tables fetched once per item in the constructor and then read by id on each bind.
     */
    private LongSparseArray<CountryCodes.eVisibility> visibilities;
    private LongSparseArray<AccessType> accessTypes;

    public ActivityCardItem(Activity activity) {
        super();
        this.activity = activity;
        this.visibilities = ReferenceDataManager.getInstance().getVisibilities();
        this.accessTypes = ReferenceDataManager.getInstance().getAccessTypes();

        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    @Override
    public boolean equals(Object o) {
        // An item equals only itself.
        return this == o;
    }

    // The layout that will be used to display the data
    @Override
    public int getLayoutRes() {
        return R.layout.card_activity;
    }

    // This is where the ViewHolder is created, pass
    // the View (inflated layout) and the Adapter
    @Override
    public ActivityViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ActivityViewHolder(view, adapter);
    }

    // The Adapter will use this method to populate the views with data
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Hands over to bind with the holder cast to ActivityViewHolder.
        bind(adapter, (ActivityViewHolder) holder, position, payloads);
    }

    /**
     * Sets text and colour on the holder's views from the stored activity; adapter, position and
     * payloads are not read.
     */
    public void bind(FlexibleAdapter adapter, ActivityViewHolder activityHolder, int position, List payloads) {
        // Set user details
        activityHolder.nameText.setText(activity.getLastName() + " " + activity.getFirstName());
        activityHolder.telText.setText(activity.getPhone());
        activityHolder.timestampText.setText(DateFormatter.formatTime(activity.getTimestamp()));
        // The IP address is inserted into the R.string.ip_address format string.
        activityHolder.ipText.setText(LanreRo.instance.getString(R.string.ip_address, activity.getIp()));


        // Set Code Patient
        String codePatient = activity.getCodePatient() == null ? "" : LanreRo.instance.getString(R.string.numéro, activity.getCodePatient());
        // A null patient code leaves the field empty instead of formatting the word null into the
        // numéro string.
        activityHolder.codePatientText.setText(codePatient);

        // Set Access type
        AccessType type = accessTypes.get(activity.getAccessTypeId());
        // An access type id missing from the table gives an empty label instead of failing.
        activityHolder.accessTypeText.setText(type == null ? "" : type.getName());

        // Set Adress
        String city = activity.getCity() == null ? "" : activity.getCity();
        String country = activity.getCountry() == null ? "" : activity.getCountry();
        // City and country are joined with ", " only when both are non-empty, and null parts count
        // as empty. So Paris and France give "Paris, France", only a country gives just that
        // country, and both missing give an empty string.
        String address = city;

        if (!city.isEmpty() && !country.isEmpty()) {
            address += ", ";
        }
        address += country;
        activityHolder.addressText.setText(address);

        // Set visibility icon; an id missing from the reference table sets no icon
        CountryCodes.eVisibility visibility = visibilities.get(activity.getVisibilityId());
        if (visibility != null) {
            // Each visibility has one icon for doctor activities and another for the rest,
            // matching the two card backgrounds.
            switch (visibility) {
                case PUBLIC:
                    activityHolder.visibilityIcon.setImageResource(activity.isDoctor() ? R.drawable.public_blanc : R.drawable.public_rouge);
                    break;
                case PRIVATE:
                    activityHolder.visibilityIcon.setImageResource(activity.isDoctor() ? R.drawable.prive_blanc : R.drawable.prive_rouge);
                    break;
                case EMERGENCY:
                    activityHolder.visibilityIcon.setImageResource(activity.isDoctor() ? R.drawable.urgence_blanc : R.drawable.urgence_rouge);
                    break;
                // Any other visibility value leaves the icon as it was.
                default:
            }
        }

        // Doctor activities use the doctor background and text_color_2 throughout. Both branches
        // set each colour because a reused holder would otherwise carry over the previous row's
        // colours.
        if (activity.isDoctor()) {
            activityHolder.card.setCardBackgroundColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.card_access_doctor_bg));
            activityHolder.nameText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            activityHolder.telText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            activityHolder.accessTypeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            activityHolder.codePatientText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            activityHolder.timestampText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
        } else {
            activityHolder.card.setCardBackgroundColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.card_bg));
            activityHolder.nameText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            activityHolder.telText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            // The type id is resolved to its AccessMode through the reference table.
            if (ReferenceDataManager.getInstance().getAccessTypeKey(activity.getAccessTypeId()) == CountryCodes.AccessMode.PERMANENT) {
                activityHolder.accessTypeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            } else {
                // Any mode other than PERMANENT shows the access type in the error colour.
                activityHolder.accessTypeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_error));
            }
            activityHolder.codePatientText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            activityHolder.timestampText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_1));
        }
        // The IP and address colours depend only on the doctor flag; non-doctor activities get
        // text_color_1 whatever the access mode.
        activityHolder.ipText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), activity.isDoctor() ? R.color.text_color_2 : R.color.text_color_1));
        activityHolder.addressText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), activity.isDoctor() ? R.color.text_color_2 : R.color.text_color_1));

    }

    /**
     * Views looked up once per inflated card_activity layout and reused across binds.
     */
    static class ActivityViewHolder extends FlexibleViewHolder {

        CardView card;
        ImageView visibilityIcon;
        TextView nameText;
        TextView telText;
        TextView accessTypeText;
        TextView codePatientText;
        TextView timestampText;
        TextView ipText;
        TextView addressText;

        ActivityViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            card = view.findViewById(R.id.cardView);
            visibilityIcon = view.findViewById(R.id.imgVisibility);
            nameText = view.findViewById(R.id.txtName);
            telText = view.findViewById(R.id.txtTel);
            accessTypeText = view.findViewById(R.id.txtAccessType);
            codePatientText = view.findViewById(R.id.txtCodePatient);
            timestampText = view.findViewById(R.id.txtTimestamp);
            ipText = view.findViewById(R.id.txtIp);
            addressText = view.findViewById(R.id.txtAddress);
        }
    }

}
