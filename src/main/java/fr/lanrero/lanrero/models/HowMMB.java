package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to "how did you hear of the app", a row of the HOW_MMB reference table; toString gives
 * the spinner text.
 */
public class HowMMB {

    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;

    public HowMMB(long mId, String mName) {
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

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Returns the bare name, so two rows with the same name look alike in a spinner; only the id
     * tells them apart.
     */
    @Override
    public String toString() {
        return mName;
    }
}
