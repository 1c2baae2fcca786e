/*
 * Holds one emergency contact of a patient: names, phone, mail, city, country, a pending flag and
 * the patient id. Gson fills the fields from the JSON keys named in SerializedName, and
 * EmergencyContactDao maps them to and from database rows. The Parcelable part lets the object
 * travel between Android components, and it depends on writeToParcel and the Parcel constructor
 * handling fields in the same order.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class EmergencyContact implements Parcelable {

    @SerializedName(value = "id")
    private long mId;

    @SerializedName(value = "firstname")
    private String mFirstName;

    @SerializedName(value = "lastname")
    private String mLastName;

    @SerializedName(value = "phone")
    private String mPhone;

    @SerializedName(value = "email")
    private String mMail;

    @SerializedName(value = "city")
    private String mCity;

    @SerializedName(value = "country")
    private String mCountry;

    /**
     * The only flag; EmergencyContactDao stores it as an integer and reads any value above zero as
     * true.
     */
    @SerializedName(value = "pending")
    private boolean mPending;

    @SerializedName(value = "patient_id")
    private long mPatientId;

    /**
     * Sets every field, which is how EmergencyContactDao rebuilds a contact from a row.
     */
    public EmergencyContact(long id, String firstName, String lastName, String phone, String mail, String city, String country, boolean pending, long patientId) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mPhone = phone;
        mMail = mail;
        mCity = city;
        mCountry = country;
        mPending = pending;
        mPatientId = patientId;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, from id first to patient id
     * last; reading one out of place shifts every later field.
     */
    protected EmergencyContact(Parcel in) {
        mId = in.readLong();
        mFirstName = in.readString();
        mLastName = in.readString();
        mPhone = in.readString();
        mMail = in.readString();
        mCity = in.readString();
        mCountry = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel stores.
        mPending = in.readByte() != 0;
        mPatientId = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getCity() {
        return mCity;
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

    public String getLastName() {
        return mLastName;
    }

    public String getMail() {
        return mMail;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public String getPhone() {
        return mPhone;
    }

    public boolean isPending() {
        return mPending;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setMail(String mail) {
        mMail = mail;
    }

    public void setPatientId(long patientId) {
        mPatientId = patientId;
    }

    public void setPending(boolean pending) {
        mPending = pending;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mPhone);
        dest.writeString(mMail);
        dest.writeString(mCity);
        dest.writeString(mCountry);
        // The flag becomes one byte, 1 for pending and 0 otherwise, because it is written with
        // writeByte.
        dest.writeByte((byte) (mPending ? 1 : 0));
        dest.writeLong(mPatientId);
    }

    /**
     * Android uses this to rebuild contacts from a parcel; newArray returns an array filled with
     * nulls.
     */
    public static final Creator<EmergencyContact> CREATOR = new Creator<EmergencyContact>() {
        @Override
        public EmergencyContact createFromParcel(Parcel in) {
            return new EmergencyContact(in);
        }

        @Override
        public EmergencyContact[] newArray(int size) {
            return new EmergencyContact[size];
        }
    };
}
