/*
 * Holds a patient's contact and location details: name, phone, coordinates and postal address.
 * Instances come from the four-argument constructor or from Gson, and travel between Android
 * components as a Parcelable. The Parcel stores values by position only, so writeToParcel and the
 * Parcel constructor must handle the same fields in the same order with matching types. CREATOR
 * ties the two together by calling the protected constructor.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class EmergencyInfo implements Parcelable {
    @SerializedName(value = "patient_id")
    private long mPatientId;
    @SerializedName(value = "lastname")
    private String mLastName;
    @SerializedName(value = "firstname")
    private String mFirstName;
    @SerializedName(value = "phone")
    private String mPhone;
    @SerializedName(value = "lat")
    private double mLat;
    @SerializedName(value = "lng")
    private double mLng;
    @SerializedName(value = "address")
    private String mAddress;
    @SerializedName(value = "postal_code")
    private String mPostalCode;
    @SerializedName(value = "city")
    private String mCity;
    @SerializedName(value = "country")
    private String mCountry;

    /**
     * Fields are read in exactly the order writeToParcel writes them: three strings, one long, two
     * doubles, then four strings. Moving any read shifts every value after it.
     */
    protected EmergencyInfo(Parcel in) {
        mLastName = in.readString();
        mFirstName = in.readString();
        mPhone = in.readString();
        // Must stay a long read. It matches the writeLong in writeToParcel, and a size mismatch
        // corrupts all the fields after it.
        mPatientId = in.readLong();
        mLat = in.readDouble();
        mLng = in.readDouble();
        mAddress = in.readString();
        mPostalCode = in.readString();
        mCity = in.readString();
        mCountry = in.readString();
    }

    /**
     * Only identity and phone are set here. Address, postal code, city and country stay null, and
     * lat and lng stay 0.0 until their setters are called.
     */
    public EmergencyInfo(String lastName, String firstName, String phone, long patientID) {
        mLastName = lastName;
        mFirstName = firstName;
        mPhone = phone;
        mPatientId = patientID;
    }

    public String getAddress() {
        return mAddress;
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

    public String getLastName() {
        return mLastName;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setAddress(String address) {
        mAddress = address;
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

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public void setLng(double lng) {
        mLng = lng;
    }

    public void setPatientId(long patientId) {
        mPatientId = patientId;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    /**
     * Android uses this to rebuild instances from a Parcel. createFromParcel hands the Parcel to
     * the protected constructor, and newArray only allocates an empty array of the requested size.
     */
    public static final Creator<EmergencyInfo> CREATOR = new Creator<EmergencyInfo>() {
        @Override
        public EmergencyInfo createFromParcel(Parcel in) {
            return new EmergencyInfo(in);
        }

        @Override
        public EmergencyInfo[] newArray(int size) {
            return new EmergencyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added later must be written here and read in the Parcel constructor at the
        // same position.
        dest.writeString(mLastName);
        dest.writeString(mFirstName);
        dest.writeString(mPhone);
        dest.writeLong(mPatientId);
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
        dest.writeString(mAddress);
        dest.writeString(mPostalCode);
        dest.writeString(mCity);
        dest.writeString(mCountry);
    }
}
