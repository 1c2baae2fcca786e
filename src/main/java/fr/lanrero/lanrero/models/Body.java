package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body location of a distinguishing mark, a row of the BODY reference table; toString gives the
 * spinner text.
 */
public class Body {

    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;

    public Body(long mId, String mName) {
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
