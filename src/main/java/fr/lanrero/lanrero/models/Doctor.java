/*
 * Holds a doctor linked to one patient: names, phone, a medical contact id and the patient id,
 * which Gson fills from the JSON keys named in SerializedName. The medical contact name has no
 * JSON key. DoctorDao sets it through setMedicalContactName after reading a row, so it is empty
 * until some code calls that setter.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class Doctor {

    @SerializedName(value = "id")
    private long mId;

    @SerializedName(value = "firstname")
    private String mFirstName;

    @SerializedName(value = "lastname")
    private String mLastName;

    @SerializedName(value = "phone")
    private String mPhone;

    /**
     * The JSON key contact_id carries the value that DoctorDao stores in its MEDICAL_CONTACT_ID
     * column.
     */
    @SerializedName(value = "contact_id")
    private long mMedicalContactId;

    /**
     * No SerializedName, so Gson matches it only by field name; the constructor leaves it null.
     */
    private String mMedicalContactName;

    @SerializedName(value = "patient_id")
    private long mPatientId;

    /**
     * Leaves the medical contact name null; callers set it afterwards when they need it shown.
     */
    public Doctor(long id, String firstName, String lastName, String phone, long medicalContactId, long patientId) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mPhone = phone;
        mMedicalContactId = medicalContactId;
        mPatientId = patientId;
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

    public long getMedicalContactId() {
        return mMedicalContactId;
    }

    public String getMedicalContactName() {
        return mMedicalContactName;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public String getPhone() {
        return mPhone;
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

    public void setMedicalContactId(long medicalContactId) {
        mMedicalContactId = medicalContactId;
    }

    public void setMedicalContactName(String medicalContactName) {
        mMedicalContactName = medicalContactName;
    }

    public void setPatientId(long patientId) {
        mPatientId = patientId;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }
}
