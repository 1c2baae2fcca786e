/*
 * Wraps one emergency contact as a read-only row of a FlexibleAdapter list. The adapter asks for
 * the layout and builds an EmergencyContactViewHolder, which looks up the name and address views
 * once. It then calls bindViewHolder, which fills those views from the contact. Drag, selection
 * and swipe are off, so the row only displays.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.EmergencyContact;

import java.util.List;

public class EmergencyContactItem extends AbstractFlexibleItem {

    /**
     * The contact shown by this row; it is set once in the constructor and read on every bind.
     */
    private EmergencyContact contact;

    public EmergencyContactItem(EmergencyContact contact) {
        this.contact = contact;
        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    public EmergencyContact getContact() {
        return contact;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_emergency_contact_for_consultation;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    /**
     * Returns the concrete holder type, so bindContact can use its fields directly.
     */
    public EmergencyContactViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new EmergencyContactViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindContact(adapter, (EmergencyContactViewHolder) holder, position, payloads);
    }

    /**
     * Writes the last name, then the first name, separated by a space, and one address line built
     * from the city and country.
     */
    public void bindContact(FlexibleAdapter adp, EmergencyContactViewHolder holder, int position, List payloads) {
        holder.nameView.setText(contact.getLastName() + " " + contact.getFirstName());

        // Null parts become empty strings, so the checks and the concatenation below never see
        // null. For example, city "Lyon" and country "France" give "Lyon, France", while a null
        // city with "France" gives just "France".
        String city = contact.getCity() == null ? "" : contact.getCity();
        String country = contact.getCountry() == null ? "" : contact.getCountry();
        // The separator is only shown when both parts are present
        String address = city.isEmpty()
                || country.isEmpty()
                ? city + country : city + ", " + country;
        holder.addressView.setText(address);
    }

    /**
     * An item equals only itself, so lookups by the item find it.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    static class EmergencyContactViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView nameView;
        TextView addressView;

        EmergencyContactViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            nameView = view.findViewById(R.id.txtName);
            addressView = view.findViewById(R.id.txtAddress);
        }
    }

}
