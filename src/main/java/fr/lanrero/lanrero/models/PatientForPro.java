/*
 * Carries a patient summary tied to one pro id: names, age, an access type id and a timestamp,
 * mapped to JSON keys by Gson. The constructor sets every field, and the setters replace them one
 * by one without checks.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class PatientForPro {

    @SerializedName("id")
    private long mId;
    @SerializedName("firstname")
    private String mFirstName;
    @SerializedName("lastname")
    private String mLastName;
    /**
     * Age arrives as a plain number under the age key; nothing here derives it from a birth date
     * or from the timestamp.
     */
    @SerializedName("age")
    private int mAge;
    @SerializedName("timestamp")
    private long mTimestamp;
    /**
     * The access_type key is read into a long, so the JSON must carry a number here, not a text
     * label.
     */
    @SerializedName("access_type")
    private long mAccessTypeId;
    @SerializedName("pro_id")
    private long mProId;

    /**
     * Every field is set from the arguments exactly as given; null names are accepted and stored.
     */
    public PatientForPro(long mId, String mFirstName, String mLastName, int mAge, long mTimestamp,
            long mAccessTypeId, long mProId) {
        this.mId = mId;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mAge = mAge;
        this.mTimestamp = mTimestamp;
        this.mAccessTypeId = mAccessTypeId;
        this.mProId = mProId;
    }

    /**
     * Getters / Setters
     */
    public long getAccessTypeId() {
        return mAccessTypeId;
    }

    public int getAge() {
        return mAge;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public long getId() {
        return mId;
    }

    public String getLastName() {
        return mLastName;
    }

    public long getProId() {
        return mProId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setAccessTypeId(long mAccessTypeId) {
        this.mAccessTypeId = mAccessTypeId;
    }

    public void setAge(int mAge) {
        this.mAge = mAge;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public void setProId(long mProId) {
        this.mProId = mProId;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }
}
