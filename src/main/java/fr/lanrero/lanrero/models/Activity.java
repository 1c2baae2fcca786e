/*
 * Holds one entry that records who acted, with names, phone and a doctor flag, and when, as a
 * timestamp. It also keeps access type and visibility ids, an IP address, city, country, a patient
 * code and a numeric patient id. Gson fills the fields from the JSON keys named in SerializedName,
 * or the constructor sets them all at once. Callers read them through getters only.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

/**
 * No setters exist, so values come only from the constructor or from Gson.
 */
public class Activity {

    @SerializedName(value = "id")
    private long mId;

    @SerializedName(value = "firstname")
    private String mFirstName;

    @SerializedName(value = "lastname")
    private String mLastName;

    @SerializedName(value = "phone")
    private String mPhone;

    /**
     * A raw long copied unchanged from JSON; nothing here converts it.
     */
    @SerializedName(value = "timestamp")
    private long mTimestamp;

    @SerializedName(value = "access_type")
    private long mAccessTypeId;

    /**
     * Kept as a plain numeric id; this class gives it no meaning.
     */
    @SerializedName(value = "visibility")
    private long mVisibilityId;

    @SerializedName(value = "ip_address")
    private String mIp;

    @SerializedName(value = "city")
    private String mCity;

    @SerializedName(value = "country")
    private String mCountry;

    /**
     * A text code, separate from the numeric patient id in patient_id.
     */
    @SerializedName(value = "code_patient")
    private String mCodePatient;

    @SerializedName(value = "is_doctor")
    private boolean mIsDoctor;

    @SerializedName(value = "patient_id")
    private long mPatientId;

    /**
     * Sets every field, so an object made here is complete, unlike one where Gson found no value
     * for a key.
     */
    public Activity(long id, String firstName, String lastName, String phone, long timestamp, long accessTypeId, long visibilityId, String ip, String city, String country, String codePatient, boolean isDoctor, long patientId) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mPhone = phone;
        mTimestamp = timestamp;
        mAccessTypeId = accessTypeId;
        mVisibilityId = visibilityId;
        mIp = ip;
        mCity = city;
        mCountry = country;
        mCodePatient = codePatient;
        mIsDoctor = isDoctor;
        mPatientId = patientId;
    }

    public long getAccessTypeId() {
        return mAccessTypeId;
    }

    public String getCity() {
        return mCity;
    }

    public String getCodePatient() {
        return mCodePatient;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public long getId() {
        return mId;
    }

    public String getIp() {
        return mIp;
    }

    public boolean isDoctor() {
        return mIsDoctor;
    }

    public String getLastName() {
        return mLastName;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public String getPhone() {
        return mPhone;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getVisibilityId() {
        return mVisibilityId;
    }
}
