package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of doctor a patient lists, a row of the MEDICAL_CONTACT reference table.
 */
public class MedicalContact {

    /**
     * Unlike Body, there is no toString override, so an adapter showing these objects directly
     * would print Object's default text.
     */
    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;

    public MedicalContact(long mId, String mName) {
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
}
