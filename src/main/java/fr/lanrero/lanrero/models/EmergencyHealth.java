/*
 * Holds one emergency health entry, filled either through the constructor or by Gson from the JSON
 * keys named in the annotations. The getters and setters read and write the fields directly, with
 * no checks.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Holds one emergency health entry. mIsSelected has no annotation and no constructor
 * argument, so every new instance starts unselected.
 */
public class EmergencyHealth {

    @SerializedName(value = "id")
    private long mId;
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "visibility_id")
    private long mVisibilityId;
    @SerializedName(value = "hidden")
    private boolean mHidden;
    private boolean mIsSelected = false;

    public EmergencyHealth(long id, String name, long visibilityId, boolean hidden) {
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

    /**
     * This is the only way to change the selection flag once the object exists. It is not tied to
     * the hidden or visibility values.
     */
    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public void setVisibilityId(long visibilityId) {
        mVisibilityId = visibilityId;
    }
}
