/*
 * Pairs a pro id with a speciality id for Gson; the speciality id is read from the JSON key id,
 * not from a speciality_id key.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class ProSpeciality {

    @SerializedName("pro_id")
    private long mProId;
    @SerializedName("id")
    private long mSpecialityId;

    public ProSpeciality(long mProId, long mSpecialityId) {
        this.mProId = mProId;
        this.mSpecialityId = mSpecialityId;
    }

    /**
     * Getters / Setters
     */
    public long getProId() {
        return mProId;
    }

    public long getSpecialityId() {
        return mSpecialityId;
    }

    public void setProId(long mProId) {
        this.mProId = mProId;
    }

    public void setSpecialityId(long mSpecialityId) {
        this.mSpecialityId = mSpecialityId;
    }
}
