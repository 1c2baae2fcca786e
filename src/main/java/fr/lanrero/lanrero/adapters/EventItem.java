/*
 * Shows one event as a card that, unless read-only, can be swiped left to reveal a delete button.
 * Binding refreshes the event from an optional payload and registers the item as the swipe
 * listener. It then opens or closes the swipe according to leftSwipe and wires the delete and card
 * taps to EventListener. The listener field is used without a null check, so a listener is
 * required.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.Event;
import fr.lanrero.lanrero.utils.DateFormatter;

import java.util.List;

public class EventItem extends AbstractFlexibleItem implements SwipeLayout.SwipeListener {

    private Event event;
    private EventListener listener;
    /**
     * When true, the next bind shows the row swiped open on its left edge.
     */
    private boolean leftSwipe = false;
    private boolean readOnly = false;

    public EventItem(Event event, boolean readOnly, EventListener listener) {
        this.event = event;
        this.readOnly = readOnly;
        this.listener = listener;
        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Takes effect only on the next bind, which opens or closes the swipe layout with animation.
     */
    public void setLeftSwipe(boolean leftSwipe) {
        this.leftSwipe = leftSwipe;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_event;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    public EventViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new EventViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List payloads) {
        bindEvent(adapter, (EventViewHolder) holder, position, payloads);
    }

    public void bindEvent(FlexibleAdapter adp, final EventViewHolder holder, final int position, List payloads) {

        // A payload, when given, carries the updated event
        if (payloads != null && payloads.size() > 0) {
            try {
                // A payload that is not an Event is ignored, and the previous event stays shown.
                event = (Event) payloads.get(0);
            } catch(ClassCastException ignored) {
            }
        }

        // Registers this item for swipe events so an opened swipe reaches the listener; a recycled
        // holder drops the listener of the item it showed before.
        holder.swipeLayout.removeSwipeListener(holder.swipeListener);
        holder.swipeListener = this;
        holder.swipeLayout.addSwipeListener(this);
        // Every bind settles the row into the state leftSwipe asks for, overriding whatever a
        // recycled holder showed.
        if (leftSwipe)
            holder.swipeLayout.open(true, SwipeLayout.DragEdge.Left);
        else
            holder.swipeLayout.close(true);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's position now, not at the bind: rows may have moved since.
                listener.onEventDeleted(event, holder.getAdapterPosition());
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEventClicked(event);
            }
        });

        holder.dateView.setText(DateFormatter.formatDate(event.getTimestamp()));
        // Concatenation with an empty string passes text, not a number, to setText.
        holder.countView.setText(event.getCountHealth() + "");
        holder.titleView.setText(event.getTitle());
        holder.descView.setText(event.getDesc());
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
     * Closing the swipe is reported to the listener as onSwipeOpened; the other swipe callbacks do
     * nothing.
     */
    @Override
    public void onClose(SwipeLayout layout) {
        listener.onSwipeOpened();
    }

    /**
     * This class is not static, so its constructor reads readOnly of the item that creates the
     * holder. Left swipe is therefore enabled or disabled once, when the holder is built. Only the
     * left edge drags, revealing the viewSwipe view beneath in LayDown mode.
     */
    class EventViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        SwipeLayout swipeLayout;
        /**
         * The listener registered on swipeLayout by the last bind, kept so the next bind can
         * remove it.
         */
        SwipeLayout.SwipeListener swipeListener;
        FrameLayout deleteButton;
        CardView cardView;
        TextView dateView;
        TextView countView;
        TextView titleView;
        TextView descView;

        EventViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            swipeLayout = view.findViewById(R.id.swipeLayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.viewSwipe));
            swipeLayout.setLeftSwipeEnabled(!readOnly);
            swipeLayout.setRightSwipeEnabled(false);
            swipeLayout.setTopSwipeEnabled(false);
            swipeLayout.setBottomSwipeEnabled(false);
            deleteButton = view.findViewById(R.id.btnDelete);
            cardView = view.findViewById(R.id.cardView);
            dateView = view.findViewById(R.id.txtDate);
            countView = view.findViewById(R.id.txtCount);
            titleView = view.findViewById(R.id.txtTitle);
            descView = view.findViewById(R.id.txtDesc);
        }
    }

    /**
     * onEventDeleted receives the row's adapter position at the time of the tap.
     */
    public interface EventListener {
        void onSwipeOpened();
        void onEventDeleted(Event event, int position);
        void onEventClicked(Event event);
    }

}
