package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Medical speciality of a professional, a row of the SPECIALITY reference table.
 */
public class Speciality {

    /**
     * No toString override: an adapter given these objects directly shows Object's default text,
     * not the name.
     */
    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;

    public Speciality(long mId, String mName) {
        this.mId = mId;
        this.mName = mName;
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
}
