/*
 * Holds the English variant of an emergency health entry. It redeclares every field of the parent
 * under the same names, so these private copies hide the parent's fields. Every getter and setter
 * is overridden to use the copies here, and the name comes from the JSON key name_en instead of
 * name.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class EmergencyHealthEn extends EmergencyHealth {

    @SerializedName(value = "id")
    private long mId;
    /**
     * The name is read from the JSON key name_en, where the parent uses the key name.
     */
    @SerializedName(value = "name_en")
    private String mName;
    @SerializedName(value = "visibility_id")
    private long mVisibilityId;
    @SerializedName(value = "hidden")
    private boolean mHidden;
    private boolean mIsSelected = false;

    public EmergencyHealthEn(long id, String name, long visibilityId, boolean hidden) {
        // The parent's private copies receive the same values here. From then on, every method of
        // this class touches only its own fields, so the parent's copies keep their constructor
        // values.
        super(id, name, visibilityId, hidden);
        mId = id;
        mName = name;
        mVisibilityId = visibilityId;
        mHidden = hidden;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getVisibilityId() {
        return mVisibilityId;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public void setVisibilityId(long visibilityId) {
        mVisibilityId = visibilityId;
    }
}
