/*
 * Presents one emergency health entry as a list row in one of two forms. In consultation mode it
 * is a plain label; otherwise it is a checkbox with an optional free-text field and three
 * visibility buttons. Taps on the checkbox or a button write straight into the shared
 * EmergencyHealth object, update the row's views, and then report the entry to the optional
 * EmergencyHealthListener. The item keeps the original name and the chosen visibility across
 * rebinds, and its single TextWatcher moves between recycled holders, tracked through the holder's
 * nameWatcher field.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.List;

public class EmergencyHealthItem extends AbstractFlexibleItem implements IFilterable<String> {

    private EmergencyHealth health;
    /**
     * The visibility shown by the three buttons. It is looked up from the entry's visibility id
     * only outside consultation mode, so it stays null there, and each button tap changes it.
     */
    private CountryCodes.eVisibility visibility;

    public EmergencyHealthItem(EmergencyHealth health, boolean editable, boolean consultationMode, EmergencyHealthListener listener) {
        this.health = health;
        this.editable = editable;
        // Kept so the label can be restored when an editable entry is unchecked, or rebound
        // unselected, after the free-text field has overwritten the name.
        this.originalName = this.health.getName();
        this.consultationMode = consultationMode;
        if (!this.consultationMode)
            visibility = ReferenceDataManager.getInstance().getVisibilityById(this.health.getVisibilityId());
        this.listener = listener;
        setDraggable(false);
        setEnabled(true);
        setSelectable(false);
        setSwipeable(false);
        setHidden(false);
    }

    public EmergencyHealth getHealth() {
        return health;
    }

    private EmergencyHealthListener listener;

    private boolean editable;

    private boolean consultationMode;

    private String originalName;

    /**
     * One watcher per item copies every edit of the free-text field into the entry's name. It must
     * be attached only while the field is shown for this item.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            health.setName(s.toString());
        }
    };

    /**
     * These ids are resolved from the reference data when the item is built. Field initialisers
     * run before the constructor body, so these lookups happen on every construction.
     */
    private long publicVisibilityId = ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PUBLIC);
    private long emergencyVisibilityId = ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.EMERGENCY);
    private long privateVisibilityId = ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.PRIVATE);

    @Override
    public int getLayoutRes() {
        // Consultation rows use their own card and are bound with the name only.
        if (consultationMode)
            return R.layout.card_emergency_health_consultation_mode;
        return R.layout.card_emergency_health;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    public EmergencyHealthViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new EmergencyHealthViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHealth(adapter, (EmergencyHealthViewHolder) holder, position, payloads);
    }

    public void bindHealth(FlexibleAdapter adp, final EmergencyHealthViewHolder holder, final int position, List payloads) {
        // Consultation rows set only the name and return, so no listeners or visibility buttons
        // are touched.
        if (consultationMode) {
            holder.nameView.setText(health.getName());
            return;
        }
        holder.checkBox.setChecked(health.isSelected());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip comes first, so the branches below, the listener and updateVisibility
                // all see the new state.
                health.setSelected(!health.isSelected());
                // Editable entries swap the label for a free-text field while selected
                if (editable) {
                    if (health.isSelected()) {
                        // Clearing the name leaves the field empty for typing. The text is set
                        // before the watcher is added, so it is not echoed back into the name.
                        health.setName("");
                        holder.checkBox.setText("");
                        holder.otherEditText.setVisibility(View.VISIBLE);
                        holder.otherEditText.setText(health.getName());
                        holder.otherEditText.addTextChangedListener(nameWatcher);
                    } else {
                        // Unchecking restores the reference label and detaches the watcher, so
                        // later edits to the hidden field no longer change the name.
                        health.setName(originalName);
                        holder.checkBox.setText(health.getName());
                        holder.otherEditText.setVisibility(View.INVISIBLE);
                        holder.otherEditText.removeTextChangedListener(nameWatcher);
                    }
                }

                if (listener != null)
                    listener.onHealthChanged(health);

                updateVisibility(holder);
            }
        });
        // A recycled holder drops the watcher of the entry it showed before.
        holder.otherEditText.removeTextChangedListener(holder.nameWatcher);
        holder.nameWatcher = nameWatcher;
        // A rebind keeps a typed name only for an editable, selected entry, whose field takes the
        // watcher again; every other case resets the name to the original.
        if (editable && health.isSelected()) {
            holder.checkBox.setText("");
            holder.otherEditText.setVisibility(View.VISIBLE);
            holder.otherEditText.setText(health.getName());
            holder.otherEditText.addTextChangedListener(nameWatcher);
        } else {
            health.setName(originalName);
            holder.checkBox.setText(health.getName());
            holder.otherEditText.setVisibility(View.INVISIBLE);
        }

        // All three buttons are cleared first because a recycled holder may still show the
        // previous entry's choice; a null visibility then leaves none selected.
        holder.publicButton.setSelected(false);
        holder.emergencyButton.setSelected(false);
        holder.privateButton.setSelected(false);

        if (visibility != null) {
            switch (visibility) {
                case PUBLIC:
                    holder.publicButton.setSelected(true);
                    break;
                case EMERGENCY:
                    holder.emergencyButton.setSelected(true);
                    break;
                case PRIVATE:
                    holder.privateButton.setSelected(true);
                    break;
            }
        }

        holder.publicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button writes the id to the entry and the enum to this item, so the next
                // bind marks the same button again.
                health.setVisibilityId(publicVisibilityId);
                visibility = CountryCodes.eVisibility.PUBLIC;

                holder.publicButton.setSelected(true);
                holder.emergencyButton.setSelected(false);
                holder.privateButton.setSelected(false);

                if (listener != null)
                    listener.onHealthChanged(health);
            }
        });

        holder.emergencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                health.setVisibilityId(emergencyVisibilityId);
                visibility = CountryCodes.eVisibility.EMERGENCY;

                holder.publicButton.setSelected(false);
                holder.emergencyButton.setSelected(true);
                holder.privateButton.setSelected(false);

                if (listener != null)
                    listener.onHealthChanged(health);
            }
        });

        holder.privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                health.setVisibilityId(privateVisibilityId);
                visibility = CountryCodes.eVisibility.PRIVATE;

                holder.publicButton.setSelected(false);
                holder.emergencyButton.setSelected(false);
                holder.privateButton.setSelected(true);

                if (listener != null)
                    listener.onHealthChanged(health);
            }
        });

        updateVisibility(holder);
    }

    /**
     * Shows the three visibility buttons only while the entry is selected. INVISIBLE keeps their
     * space, so the row layout does not shift.
     */
    private void updateVisibility(EmergencyHealthViewHolder holder) {
        int visibility = health.isSelected() ? View.VISIBLE : View.INVISIBLE;
        holder.publicButton.setVisibility(visibility);
        holder.emergencyButton.setVisibility(visibility);
        holder.privateButton.setVisibility(visibility);
    }

    /**
     * Splits the query on runs of commas and spaces and matches when any token occurs in the
     * lower-cased name. For example, "asth, dia" matches "Asthma" through "asth". A query that
     * starts with a separator yields an empty first token, which every name contains.
     */
    public boolean filter(String filter) {

        String[] tokens = filter.split("([, ]+)");

        for (String s : tokens)
            if (health.getName().toLowerCase().contains(s))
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
     * nameWatcher records which item's watcher is attached to otherEditText, so the next bind can
     * detach it before attaching its own.
     */
    static class EmergencyHealthViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView nameView;
        CheckBox checkBox;
        EditText otherEditText;
        TextWatcher nameWatcher;
        View publicButton;
        View emergencyButton;
        View privateButton;

        EmergencyHealthViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            nameView = view.findViewById(R.id.txt);
            checkBox = view.findViewById(R.id.check);
            otherEditText = view.findViewById(R.id.editOther);
            publicButton = view.findViewById(R.id.btnVisibilityPublic);
            emergencyButton = view.findViewById(R.id.btnVisibilityEmergency);
            privateButton = view.findViewById(R.id.btnVisibilityPrivate);
        }
    }

    /**
     * Called after any checkbox or visibility change, with the entry already updated.
     */
    public interface EmergencyHealthListener {
        void onHealthChanged(EmergencyHealth health);
    }

}
