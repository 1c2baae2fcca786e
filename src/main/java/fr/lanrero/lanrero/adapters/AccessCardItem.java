/*
 * Renders one Access as a swipeable card in a FlexibleAdapter list and passes the card's taps and
 * swipe events to an AccessListener. The constructor resolves the access type id to an AccessMode
 * once. bindViewHolder then fills the holder's views and colours them by the doctor flag and by
 * that mode. It also shows the inactive or expired overlay. The item keeps its own swipeLeft flag,
 * set through setSwipeLeft, and on each bind opens or closes the recycled holder to match it. The
 * item registers itself as the holder's swipe listener and reports opens and closes to the
 * AccessListener.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;
import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.Access;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.Calendar;
import java.util.List;

public class AccessCardItem extends AbstractFlexibleItem implements SwipeLayout.SwipeListener {

    /**
     * The access on display. bindViewHolder may replace it with an Access taken from the first
     * payload, and getAccess returns whichever is current.
     */
    private Access access;
    private AccessListener listener;
    /**
     * Whether the card is shown open on its left edge at the next bind. Only setSwipeLeft changes
     * it; the swipe callbacks leave it as it is.
     */
    private boolean swipeLeft = false;
    /**
     * Mode of the access type, which picks the access-type colour and decides whether expiry is
     * checked. The constructor always overwrites the PROVISIONAL starting value.
     */
    private CountryCodes.AccessMode accessStatus = CountryCodes.AccessMode.PROVISIONAL;

    public AccessCardItem(Access access, AccessListener listener) {
        super();
        this.access = access;
        this.listener = listener;
        // Resolved here only, not on each bind.
        this.accessStatus = ReferenceDataManager.getInstance().getAccessTypeKey(this.access.getAccessTypeId());

        // The adapter's own drag, selection and swipe handling are off; swiping is handled by the
        // SwipeLayout inside the holder.
        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    @Override
    public boolean equals(Object o) {
        // An item equals only itself, so lookups by the item find it.
        return this == o;
    }

    // The layout that will be used to display the data
    @Override
    public int getLayoutRes() {
        return R.layout.card_access;
    }

    // This is where the ViewHolder is created, pass
    // the View (inflated layout) and the Adapter
    @Override
    public AccessViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new AccessViewHolder(view, adapter);
    }

    // The Adapter will use this method to populate the views with data
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List payloads) {

        final AccessViewHolder accesHolder = (AccessViewHolder) holder;

        // Take the updated Access from the first payload, if any
        if (payloads != null && payloads.size() > 0) {
            // A first payload that is not an Access is ignored and the item keeps its current
            // Access. Payloads after the first are never read.
            try {
                access = (Access) payloads.get(0);
            } catch (ClassCastException e) {
                // Payload is not an Access
            }
        }

        // A recycled holder drops the listener of the item it showed before.
        accesHolder.swipeLayout.removeSwipeListener(accesHolder.swipeListener);
        // The holder remembers which item it registered, so the next bind, for whatever item, can
        // remove it first. Without that, one layout would keep notifying every item it had shown.
        accesHolder.swipeListener = this;
        accesHolder.swipeLayout.addSwipeListener(this);
        // Both calls pass true, so on every bind the layout animates into this item's stored
        // state. For example, a holder reused from an open row slides closed when swipeLeft is
        // false.
        if (this.swipeLeft) {
            accesHolder.swipeLayout.open(true, SwipeLayout.DragEdge.Left);
        } else {
            accesHolder.swipeLayout.close(true);
        }

        // A new click listener is set on each bind, replacing the previous item's, so the button
        // acts on the Access bound now.
        accesHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row's position now, not at the bind: rows may have moved since.
                listener.onDeleteClicked(access, accesHolder.getAdapterPosition());
            }
        });

        // Last name, one space, first name. A null part appears as the text null through string
        // concatenation.
        accesHolder.nameText.setText(access.getLastName() + " " + access.getFirstName());
        accesHolder.mailText.setText(access.getMail());
        // The result of getAccessType is dereferenced at once, so this line requires the access
        // type id to exist in the reference data.
        accesHolder.accessTypeText.setText(ReferenceDataManager.getInstance().getAccessType(access.getAccessTypeId()).getName());
        // The access code is inserted into the R.string.code format string.
        accesHolder.codeText.setText(LanreRo.instance.getApplicationContext().getString(R.string.code, access.getAccessCode()));
        accesHolder.creationDateText.setText(DateFormatter.formatTime(access.getTimestampCreationDate()));

        accesHolder.card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemClicked(access, accesHolder.getAdapterPosition());
            }
        });

        // Doctor accesses get the doctor background and text_color_2 on every field, and their
        // type colour ignores the mode. Both branches set every colour because a recycled holder
        // keeps the colours of the row it showed before.
        if (access.isDoctor()) {
            accesHolder.specialitiesText.setText(access.getDoctorSpecialities());
            accesHolder.card.setCardBackgroundColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.card_access_doctor_bg));
            accesHolder.nameText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            accesHolder.mailText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            accesHolder.accessTypeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            accesHolder.codeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
            accesHolder.creationDateText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_2));
        } else {
            // Cleared so that a holder reused from a doctor row does not keep showing that row's
            // specialities.
            accesHolder.specialitiesText.setText("");
            accesHolder.card.setCardBackgroundColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.card_bg));
            accesHolder.nameText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            accesHolder.mailText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            // Only PERMANENT types use the accent colour. Every other mode, PROVISIONAL included,
            // shows the type in the error colour.
            if (accessStatus == CountryCodes.AccessMode.PERMANENT) {
                accesHolder.accessTypeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            } else {
                accesHolder.accessTypeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_error));
            }
            accesHolder.codeText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.colorAccent));
            accesHolder.creationDateText.setTextColor(ContextCompat.getColor(LanreRo.instance.getApplicationContext(), R.color.text_color_1));
        }

        // Inactive wins over expired: an inactive access shows only the inactive overlay, whatever
        // its dates.
        if (access.isActive()) {
            accesHolder.inactiveView.setVisibility(View.INVISIBLE);
            // The current time in seconds is compared with the expiration timestamp. Because the
            // test is >=, a time of 1000 against an expiry of 1000 already counts as expired.
            // PERMANENT accesses never show the expired overlay.
            if (accessStatus != CountryCodes.AccessMode.PERMANENT &&
                    Calendar.getInstance().getTimeInMillis() / 1000 >= access.getTimestampExpirationDate()) {
                accesHolder.expiredView.setVisibility(View.VISIBLE);
            } else {
                accesHolder.expiredView.setVisibility(View.INVISIBLE);
            }
        } else {
            accesHolder.inactiveView.setVisibility(View.VISIBLE);
            accesHolder.expiredView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Holds the card's views, looked up once per inflated layout, together with the swipe listener
     * currently attached to its layout.
     */
    static class AccessViewHolder extends FlexibleViewHolder {

        SwipeLayout swipeLayout;
        /**
         * The item last registered on swipeLayout, kept so bind can remove it before adding the
         * new one. It is null until the first bind.
         */
        SwipeLayout.SwipeListener swipeListener;
        FrameLayout deleteButton;
        CardView card;
        TextView nameText;
        TextView mailText;
        TextView accessTypeText;
        TextView codeText;
        TextView creationDateText;
        TextView specialitiesText;

        View inactiveView;
        View expiredView;

        AccessViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            swipeLayout = view.findViewById(R.id.swipeLayout);
            // Only a left drag is enabled; it reveals viewSwipe, laid down beneath the card. This
            // is the same edge bind uses with open(true, Left).
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.viewSwipe));
            swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.setRightSwipeEnabled(false);
            swipeLayout.setTopSwipeEnabled(false);
            swipeLayout.setBottomSwipeEnabled(false);

            deleteButton = view.findViewById(R.id.btnDelete);
            card = view.findViewById(R.id.cardView);
            nameText = view.findViewById(R.id.txtName);
            mailText = view.findViewById(R.id.txtMail);
            accessTypeText = view.findViewById(R.id.txtAccessType);
            codeText = view.findViewById(R.id.txtCode);
            creationDateText = view.findViewById(R.id.txtCreationDate);
            specialitiesText = view.findViewById(R.id.txtDoctorSpecialities);
            inactiveView = view.findViewById(R.id.viewInactive);
            expiredView = view.findViewById(R.id.viewExpired);
        }
    }

    /**
     * Only onOpen and onClose are passed on to the listener; the other SwipeListener callbacks are
     * left empty.
     */
    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Reports that this card finished opening. The listener receives no Access or position
        // with it.
        this.listener.onOpened();
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {
        this.listener.onClosed();
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

    }

    public Access getAccess() {
        return this.access;
    }

    /**
     * Only stores the flag. The card follows it at the next bind, so the row has to be rebound for
     * the change to show.
     */
    public void setSwipeLeft(boolean swipeLeft) {
        this.swipeLeft = swipeLeft;
    }

    /**
     * Callbacks from the card: delete and click pass the Access and the row's current position;
     * onOpened and onClosed report the swipe state.
     */
    public interface AccessListener {

        void onDeleteClicked(Access access, int position);

        void onItemClicked(Access access, int position);

        void onOpened();

        void onClosed();
    }

}
