package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Type of a health record, a row of the HEALTH_TYPE reference table; toString gives the spinner
 * text.
 */
public class HealthType {

    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;
    /**
     * Unlike the name, this is matched by code, so it must stay stable when the displayed name
     * changes.
     */
    @SerializedName("key")
    private String mKey;

    public HealthType(long mId, String mName, String mKey) {
        this.mId = mId;
        this.mName = mName;
        this.mKey = mKey;
    }

    /**
     * Getters / Setters
     */
    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Returns the bare name, so rows sharing a name look alike in a spinner; only the id tells
     * them apart.
     */
    @Override
    public String toString() {
        return mName;
    }
}
