/*
 * Shows one health record as a timeline card: date, type name, description, event and photo
 * markers, a visibility icon, and a line joining it to the next card. Unless the item is locked, a
 * left swipe reveals delete, event and photo buttons, each reporting the record and its current
 * adapter position to HealthListener. A tap on the card is reported in every case. The type is
 * resolved from reference data when the item is built and again when a payload replaces the
 * record.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.Health;
import fr.lanrero.lanrero.models.HealthType;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.List;

public class HealthItem extends AbstractFlexibleItem implements SwipeLayout.SwipeListener {

    private Health health;
    /**
     * The record's type, looked up by type id. Its name becomes the card title, so it must match
     * the current record.
     */
    private HealthType healthType;
    private HealthListener listener;
    /**
     * A locked item keeps the swipe disabled and sets none of the three swipe-button listeners.
     */
    private boolean locked;

    public HealthItem(Health health, boolean locked, HealthListener listener) {
        this.health = health;
        this.locked = locked;
        this.listener = listener;
        healthType = ReferenceDataManager.getInstance().getHealthType(this.health.getTypeId());
        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    public Health getHealth() {
        return health;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_health;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    public HealthViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new HealthViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List payloads) {
        bindHealth(adapter, (HealthViewHolder) holder, position, payloads);
    }

    public void bindHealth(FlexibleAdapter adp, final HealthViewHolder holder, final int position, List payloads) {
        // This cast has no check, so binding inside any adapter other than a HealthAdapter throws
        // ClassCastException.
        HealthAdapter adapter = (HealthAdapter) adp;

        // A payload, when given, carries the updated health entry
        if (payloads != null && payloads.size() > 0) {
            try {
                health = (Health) payloads.get(0);
                // The type is looked up again because the new record may carry another type id.
                healthType = ReferenceDataManager.getInstance().getHealthType(health.getTypeId());
            } catch(ClassCastException ignored) {
            }
        }

        // A recycled holder drops the swipe listener of the item it showed before. Locked rows get
        // no swipe and no action listeners; old click listeners on a recycled holder are left in
        // place.
        holder.swipeLayout.removeSwipeListener(holder.swipeListener);
        holder.swipeListener = this;
        if (locked) {
            // The swipe is set explicitly in both branches because the holder may come from a row
            // with the other lock state.
            holder.swipeLayout.setSwipeEnabled(false);
        } else {
            holder.swipeLayout.setSwipeEnabled(true);
            holder.swipeLayout.addSwipeListener(this);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button reads the position at tap time, since rows may move after the
                    // bind.
                    listener.onHealthDeleted(health, holder.getAdapterPosition());
                }
            });
            holder.eventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEventClicked(health, holder.getAdapterPosition());
                }
            });
            holder.photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPhotoClicked(health, holder.getAdapterPosition());
                }
            });
        }

        holder.dateView.setText(DateFormatter.formatDate(health.getTimestamp()));
        // The event marker shows only for a non-zero event id. In the next step, with 5 items the
        // last position is 4, so only that card hides its connecting line.
        holder.eventIcon.setVisibility(
                health.getEventId() != 0 ? View.VISIBLE : View.INVISIBLE);
        // The connecting line is hidden on the last item
        holder.lineView.setVisibility(
                position != adapter.getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(health, holder.getAdapterPosition());
            }
        });

        holder.titleView.setText(healthType.getName());
        holder.descView.setText(health.getDesc());

        // An id missing from the reference table sets no icon.
        CountryCodes.eVisibility visibility = ReferenceDataManager.getInstance().getVisibilityById(health.getVisibilityId());
        if (visibility != null) {
            switch (visibility) {
                case PUBLIC:
                    holder.visibilityIcon.setImageResource(R.drawable.public_rouge);
                    break;
                case EMERGENCY:
                    holder.visibilityIcon.setImageResource(R.drawable.urgence_rouge);
                    break;
                case PRIVATE:
                    holder.visibilityIcon.setImageResource(R.drawable.prive_rouge);
                    break;
            }
        }

        // A file count above zero selects the photo marker; a count of zero leaves it unselected.
        holder.photoIcon.setSelected(health.getCountHealthFile() > 0);
    }

    /**
     * An item equals only itself, so lookups by the item find it.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, int state, int direction) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {

    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    /**
     * Closing the swipe is reported as onSwipeOpened; the other swipe callbacks do nothing.
     */
    @Override
    public void onClose(SwipeLayout layout) {
        listener.onSwipeOpened();
    }

    /**
     * This class is static, so every holder enables left swipe, and locking is applied at each
     * bind instead.
     */
    static class HealthViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        SwipeLayout swipeLayout;
        /**
         * The last swipe listener added, kept so a rebind can remove it before adding its own.
         */
        SwipeLayout.SwipeListener swipeListener;
        FrameLayout deleteButton;
        FrameLayout eventButton;
        FrameLayout photoButton;
        TextView dateView;
        ImageView eventIcon;
        View lineView;
        CardView cardView;
        TextView titleView;
        TextView descView;
        ImageView visibilityIcon;
        ImageView photoIcon;

        HealthViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            swipeLayout = view.findViewById(R.id.swipeLayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.viewSwipe));
            swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.setRightSwipeEnabled(false);
            swipeLayout.setTopSwipeEnabled(false);
            swipeLayout.setBottomSwipeEnabled(false);
            deleteButton = view.findViewById(R.id.btnDelete);
            eventButton = view.findViewById(R.id.btnEvent);
            photoButton = view.findViewById(R.id.btnPhoto);
            dateView = view.findViewById(R.id.txtDate);
            eventIcon = view.findViewById(R.id.imgEvent);
            lineView = view.findViewById(R.id.viewLineBottom);
            cardView = view.findViewById(R.id.cardView);
            titleView = view.findViewById(R.id.txtTitle);
            descView = view.findViewById(R.id.txtDesc);
            visibilityIcon = view.findViewById(R.id.imgVisibility);
            photoIcon = view.findViewById(R.id.imgPhoto);
        }
    }

    /**
     * Every callback except onSwipeOpened receives the record and the row's adapter position at
     * the time of the tap.
     */
    public interface HealthListener {
        void onSwipeOpened();
        void onHealthDeleted(Health health, int position);
        void onEventClicked(Health health, int position);
        void onPhotoClicked(Health health, int position);
        void onItemClicked(Health health, int position);
    }

}
