/*
 * Renders one Doctor as a card that can be swiped open to reveal a delete button, inside a
 * DoctorAdapter. Bind registers the row's SwipeRevealLayout with the adapter's swipe helper under
 * the doctor id. It then opens or closes the row according to the adapter's isAllClosed result.
 * The item listens to its own layout to keep a swiped flag, which isSwiped exposes. Delete and
 * card taps go to a DoctorListener together with the position given at bind.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.Doctor;

import java.util.List;

public class DoctorCardItem extends AbstractFlexibleItem implements SwipeRevealLayout.SwipeListener {

    private Doctor doctor;
    private DoctorListener listener;
    /**
     * True while this item's layout is open. It is set from the adapter's state on bind, then by
     * onOpened and onClosed.
     */
    private boolean swiped = false;

    public DoctorCardItem(Doctor doctor, DoctorListener listener) {
        super();
        this.doctor = doctor;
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
        return R.layout.card_doctor;
    }

    // This is where the ViewHolder is created, pass
    // the View (inflated layout) and the Adapter
    @Override
    public DoctorViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new DoctorViewHolder(view, adapter);
    }

    // The Adapter will use this method to populate the views with data
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List payloads) {
        bind(adapter, (DoctorViewHolder) holder, position, payloads);
    }

    public void bind(FlexibleAdapter adapter, final DoctorViewHolder holder, final int position, List payloads) {
        // The cast requires this item to be shown only by a DoctorAdapter; with any other adapter
        // it throws ClassCastException.
        DoctorAdapter doctorAdapter = (DoctorAdapter) adapter;
        // The doctor id, turned into a string, is the key under which the swipe helper tracks this
        // row's layout.
        doctorAdapter.getSwipeHelper().bind(holder.swipeLayout, doctor.getId() + ""); //mark the Id here
        // If the adapter does not report all rows closed, this row is opened as well; otherwise it
        // is closed.
        swiped = !doctorAdapter.isAllClosed();
        holder.swipeLayout.setSwipeListener(this);
        // open and close are called only when the layout is not already in that state, so a row
        // that already matches is not animated again.
        if (swiped) {
            if (!holder.swipeLayout.isOpened()) {
                holder.swipeLayout.open(true);
            }
        } else {
            if (!holder.swipeLayout.isClosed()) {
                holder.swipeLayout.close(true);
            }
        }


        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the position given to this bind, captured by the listener.
                listener.onDeleteClicked(doctor, position);
            }
        });

        holder.nameText.setText(doctor.getLastName() + " " + doctor.getFirstName());
        holder.telText.setText(doctor.getPhone());
        holder.medicalContactNameText.setText(doctor.getMedicalContactName());

        holder.card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks count only when the row is closed (isClosed()); a swiped row
                // ignores taps.
                if (holder.swipeLayout.isClosed())
                    listener.onItemClicked(doctor, position);
            }
        });

    }

    @Override
    public void onClosed(SwipeRevealLayout view) {
        // onClosed and onOpened only update the flag; nothing is passed on to the DoctorListener.
        swiped = false;
    }

    @Override
    public void onSlide(SwipeRevealLayout view, float slideOffset) {

    }

    @Override
    public void onOpened(SwipeRevealLayout view) {
        swiped = true;
    }

    static class DoctorViewHolder extends FlexibleViewHolder {

        SwipeRevealLayout swipeLayout;
        FrameLayout deleteButton;
        CardView card;
        TextView nameText;
        TextView telText;
        TextView medicalContactNameText;

        DoctorViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            swipeLayout = view.findViewById(R.id.swipeLayout);
            deleteButton = view.findViewById(R.id.btnDelete);
            card = view.findViewById(R.id.cardView);
            nameText = view.findViewById(R.id.txtName);
            telText = view.findViewById(R.id.txtTel);
            medicalContactNameText = view.findViewById(R.id.txtMedicalContactName);
        }
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public interface DoctorListener {

        void onDeleteClicked(Doctor doctor, int position);

        void onItemClicked(Doctor doctor, int position);
    }

    /**
     * Reads the flag kept by bind and by the swipe callbacks.
     */
    public boolean isSwiped() {
        return swiped;
    }

}
