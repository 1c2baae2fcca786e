/*
 * Holds one access record: the person's names and mail, creation and expiration timestamps, an
 * access type id, an access code, active and doctor flags, doctor specialities, address and mail,
 * and the owning patient id. Gson fills the annotated fields from the JSON keys named in
 * SerializedName. The Parcelable part lets the object travel between Android components, and it
 * depends on writeToParcel and the Parcel constructor handling fields in the same order. The
 * constructor sets the specialities text, while the list of speciality ids is filled only from
 * JSON or from a parcel.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Access implements Parcelable {

    @SerializedName(value = "id")
    private long mId;

    @SerializedName(value = "firstname")
    private String mFirstName;

    @SerializedName(value = "lastname")
    private String mLastName;

    @SerializedName(value = "email")
    private String mMail;

    /**
     * Both timestamps are raw longs, copied unchanged through JSON and parcels; nothing here
     * converts them.
     */
    @SerializedName(value = "creation_date")
    private long mTimestampCreationDate;

    @SerializedName(value = "expiration_date")
    private long mTimestampExpirationDate;

    @SerializedName(value = "access_type")
    private long mAccessTypeId;

    @SerializedName(value = "access_code")
    private String mAccessCode;

    @SerializedName(value = "active")
    private boolean mIsActive;

    @SerializedName(value = "is_doctor")
    private boolean mIsDoctor;

    /**
     * Has no SerializedName, so Gson matches it by its field name; the constructor and setter fill
     * it instead.
     */
    private String mDoctorSpecialities;

    /**
     * Read from the JSON key doctor_specialism; no setter exists and the constructor skips it, so
     * an object built by the constructor holds null here.
     */
    @SerializedName(value = "doctor_specialism")
    private List<Long> mDoctorSpecialitiesIds;

    @SerializedName(value = "doctor_address")
    private String mDoctorAddress;

    @SerializedName(value = "doctor_email")
    private String mDoctorMail;

    @SerializedName(value = "patient_id")
    private long mPatientId;

    /**
     * The speciality ids list is not a parameter, so it stays null on objects made here.
     */
    public Access(long id, String firstName, String lastName, String mail, long timestampCreationDate, long timestampExpirationDate, long accessTypeId, String accessCode, boolean isActive, boolean isDoctor, String doctorSpecialities, String doctorAddress, String doctorMail, long patientId) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mMail = mail;
        mTimestampCreationDate = timestampCreationDate;
        mTimestampExpirationDate = timestampExpirationDate;
        mAccessTypeId = accessTypeId;
        mAccessCode = accessCode;
        mIsActive = isActive;
        mIsDoctor = isDoctor;
        mDoctorSpecialities = doctorSpecialities;
        mDoctorAddress = doctorAddress;
        mDoctorMail = doctorMail;
        mPatientId = patientId;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reading one out of place would
     * shift every later field.
     */
    protected Access(Parcel in) {
        mId = in.readLong();
        mFirstName = in.readString();
        mLastName = in.readString();
        mMail = in.readString();
        mTimestampCreationDate = in.readLong();
        mTimestampExpirationDate = in.readLong();
        mAccessTypeId = in.readLong();
        mAccessCode = in.readString();
        // Each flag is one byte, and any nonzero byte reads as true.
        mIsActive = in.readByte() != 0;
        mIsDoctor = in.readByte() != 0;
        // A marker byte keeps null apart from an empty list: 1 means a list follows, any other
        // value leaves the field null.
        if (in.readByte() == 1) {
            mDoctorSpecialitiesIds = new ArrayList<>();
            // readList appends into the given list, loading elements with the class loader of
            // Long.
            in.readList(mDoctorSpecialitiesIds, Long.class.getClassLoader());
        } else {
            mDoctorSpecialitiesIds = null;
        }
        mDoctorAddress = in.readString();
        mDoctorMail = in.readString();
        mPatientId = in.readLong();
        // The specialities text comes last because writeToParcel writes it last, after the patient
        // id.
        mDoctorSpecialities = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public long getAccessTypeId() {
        return mAccessTypeId;
    }

    public String getDoctorAddress() {
        return mDoctorAddress;
    }

    public String getDoctorMail() {
        return mDoctorMail;
    }

    public String getDoctorSpecialities() {
        return mDoctorSpecialities;
    }

    /**
     * Returns the field itself, so changes made by a caller change this object's list.
     */
    public List<Long> getDoctorSpecialitiesIds() {
        return mDoctorSpecialitiesIds;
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

    public long getTimestampCreationDate() {
        return mTimestampCreationDate;
    }

    public long getTimestampExpirationDate() {
        return mTimestampExpirationDate;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isDoctor() {
        return mIsDoctor;
    }

    public void setAccessCode(String accessCode) {
        mAccessCode = accessCode;
    }

    public void setAccessTypeId(long accessTypeId) {
        mAccessTypeId = accessTypeId;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public void setDoctor(boolean doctor) {
        mIsDoctor = doctor;
    }

    public void setDoctorAddress(String doctorAddress) {
        mDoctorAddress = doctorAddress;
    }

    public void setDoctorMail(String doctorMail) {
        mDoctorMail = doctorMail;
    }

    public void setDoctorSpecialities(String doctorSpecialities) {
        mDoctorSpecialities = doctorSpecialities;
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

    public void setTimestampCreationDate(long timestampCreationDate) {
        mTimestampCreationDate = timestampCreationDate;
    }

    public void setTimestampExpirationDate(long timestampExpirationDate) {
        mTimestampExpirationDate = timestampExpirationDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mMail);
        dest.writeLong(mTimestampCreationDate);
        dest.writeLong(mTimestampExpirationDate);
        dest.writeLong(mAccessTypeId);
        dest.writeString(mAccessCode);
        dest.writeByte((byte) (mIsActive ? 1 : 0));
        dest.writeByte((byte) (mIsDoctor ? 1 : 0));
        // Writes the presence marker that the Parcel constructor checks: 0 for null, or 1 followed
        // by the list, for example 1 then the ids 3 and 5.
        if (mDoctorSpecialitiesIds == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(mDoctorSpecialitiesIds);
        }
        dest.writeString(mDoctorAddress);
        dest.writeString(mDoctorMail);
        dest.writeLong(mPatientId);
        dest.writeString(mDoctorSpecialities);
    }

    /**
     * Android uses this to rebuild objects from a parcel; newArray returns an array filled with
     * nulls.
     */
    public static final Creator<Access> CREATOR = new Creator<Access>() {
        @Override
        public Access createFromParcel(Parcel in) {
            return new Access(in);
        }

        @Override
        public Access[] newArray(int size) {
            return new Access[size];
        }
    };

}
