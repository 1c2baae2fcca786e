package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Visibility level, a row of the VISIBILITY reference table; the key is a lower-case
 * CountryCodes.eVisibility name.
 */
public class Visibility {

    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;
    /**
     * Read by CountryCodes.eVisibility.fromKey, which matches it against the lower-case constant
     * names; any other key gives null.
     */
    @SerializedName("key")
    private String mKey;

    public Visibility(long mId, String mName, String mKey) {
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
}
