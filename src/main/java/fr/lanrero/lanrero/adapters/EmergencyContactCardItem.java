/*
 * Renders one EmergencyContact as a card whose left swipe reveals a delete button, in a
 * FlexibleAdapter list. The item keeps its own swipeLeft flag, set by setSwipeLeft. On each bind
 * it makes itself the holder SwipeLayout's current listener and opens or closes the layout to
 * match that flag. Delete and card taps go to an EmergencyContactListener with the row's current
 * adapter position. The layout's open and close events are reported through onOpened and onClosed.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.EmergencyContact;

import java.util.List;

public class EmergencyContactCardItem extends AbstractFlexibleItem implements SwipeLayout.SwipeListener {

    private EmergencyContact contact;
    private EmergencyContactListener listener;
    /**
     * State the row should show at the next bind. It is protected, so subclasses can read or set
     * it directly.
     */
    protected boolean swipeLeft = false;

    public EmergencyContactCardItem(EmergencyContact contact, EmergencyContactListener listener) {
        super();
        this.contact = contact;
        this.listener = listener;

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
        return R.layout.card_emergency_contact;
    }

    // This is where the ViewHolder is created, pass
    // the View (inflated layout) and the Adapter
    @Override
    public EmergencyContactViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new EmergencyContactViewHolder(view, adapter);
    }

    // The Adapter will use this method to populate the views with data
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List payloads) {
        bind(adapter, (EmergencyContactViewHolder) holder, position, payloads);
    }

    public void bind(FlexibleAdapter adapter, final EmergencyContactViewHolder holder, final int position, List payloads) {
        // A recycled holder drops the listener of the item it showed before.
        holder.swipeLayout.removeSwipeListener(holder.swipeListener);
        // On the first bind swipeListener is still null, so the removal above receives null.
        holder.swipeListener = this;
        holder.swipeLayout.addSwipeListener(this);
        // Animated open or close on every bind, so a holder reused from an open row slides back to
        // this item's own state.
        if (this.swipeLeft) {
            holder.swipeLayout.open(true, SwipeLayout.DragEdge.Left);
        } else {
            holder.swipeLayout.close(true);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so the position reflects inserts or
                // removals made since the bind.
                listener.onDeleteClicked(contact, holder.getAdapterPosition());
            }
        });

        holder.nameText.setText(contact.getLastName() + " " + contact.getFirstName());
        holder.phoneText.setText(contact.getPhone());
        holder.mailText.setText(contact.getMail());

        // Set Adress
        String city = contact.getCity() == null ? "" : contact.getCity();
        String country = contact.getCountry() == null ? "" : contact.getCountry();
        // City and country are joined with ", " only when both are non-empty, and null parts count
        // as empty. So a contact with only a country shows just the country, and one with neither
        // shows nothing.
        String address = city;

        if (!city.isEmpty() && !country.isEmpty()) {
            address += ", ";
        }
        address += country;
        holder.addressText.setText(address);
        // INVISIBLE rather than GONE keeps the pending marker's space in the layout in both cases.
        holder.pendingView.setVisibility(contact.isPending() ? View.VISIBLE : View.INVISIBLE);

        holder.card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps count only when the layout reports Close; a row that is open or mid-swipe
                // ignores them.
                if (holder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Close)
                    listener.onItemClicked(contact, holder.getAdapterPosition());
            }
        });

    }

    /**
     * Views and swipe setup done once per inflated card_emergency_contact layout. Only a left
     * drag, revealing viewSwipe, is enabled.
     */
    static class EmergencyContactViewHolder extends FlexibleViewHolder {

        SwipeLayout swipeLayout;
        /**
         * The listener currently registered on swipeLayout, remembered so the next bind can remove
         * it.
         */
        SwipeLayout.SwipeListener swipeListener;
        FrameLayout deleteButton;
        CardView card;
        TextView nameText;
        TextView phoneText;
        TextView mailText;
        TextView addressText;
        View pendingView;

        EmergencyContactViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            swipeLayout = view.findViewById(R.id.swipeLayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.viewSwipe));
            swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.setRightSwipeEnabled(false);
            swipeLayout.setTopSwipeEnabled(false);
            swipeLayout.setBottomSwipeEnabled(false);

            deleteButton = view.findViewById(R.id.btnDelete);
            card = view.findViewById(R.id.cardView);
            nameText = view.findViewById(R.id.txtName);
            phoneText = view.findViewById(R.id.txtTel);
            mailText = view.findViewById(R.id.txtMail);
            addressText = view.findViewById(R.id.txtAddress);
            pendingView = view.findViewById(R.id.viewPending);
        }
    }

    /**
     * Only onOpen and onClose do anything; the other swipe callbacks are empty.
     */
    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Reports only that a card opened; the listener receives no contact or position with it.
        this.listener.onOpened();
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {
        this.listener.onClosed();
    }

    public EmergencyContact getContact() {
        return this.contact;
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

    }

    /**
     * Only stores the flag, which takes effect at this item's next bind.
     */
    public void setSwipeLeft(boolean swipeLeft) {
        this.swipeLeft = swipeLeft;
    }

    public interface EmergencyContactListener {

        void onDeleteClicked(EmergencyContact contact, int position);

        void onItemClicked(EmergencyContact contact, int position);

        void onOpened();

        void onClosed();
    }
}
