/*
 * Extends User with a patient's protection numbers, identifiers, tutorial flag and subscription
 * lists, most of them mapped to JSON keys by Gson. equals adds four patient fields to the User
 * comparison. The other patient fields, such as the URL, tutorial flag, patient code, QR URIs and
 * both lists, never affect equality. The list getters return the stored lists themselves, so a
 * caller that adds to them changes this patient.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class Patient extends User {

    /**
     * Starts as an empty string rather than null, so two patients built with new Patient() compare
     * equal on this field.
     */
    @SerializedName("socialnumber")
    private String mNumberSocialProtection = "";
    @SerializedName("mutualnumber")
    private String mNumberOptionalProtection = "";
    @SerializedName("body_id")
    private long mBodyId;
    @SerializedName("distinguish_id")
    private long mDistinguishId;
    @SerializedName("url")
    private String mUrl = "";
    @SerializedName("tuto")
    private boolean mTuto = false;
    @SerializedName("code_patient")
    private int mCodePatient;
    @SerializedName("subscription")
    private ArrayList<PatientSubscription> mListPatientSubscription = new ArrayList<>();
    private ArrayList<Subscription> mListSubscription = new ArrayList<>();
    private String mQRProfileFileUri = "";
    private String mQRFullFileUri = "";

    @Override
    public boolean equals(Object obj) {
        // Null or another type (a Pro too) is not equal.
        if (!(obj instanceof Patient)) {
            return false;
        }
        // super.equals runs first, but its result is held until the patient checks pass. The
        // method therefore returns true only when the User fields and all four patient fields
        // match.
        boolean equals = super.equals(obj);
        Patient user = (Patient) obj;
        // The two protection numbers start as empty strings but may be set to null; two nulls are
        // equal.
        if (!Objects.equals(user.mNumberSocialProtection, mNumberSocialProtection)) {
            return false;
        }
        if (!Objects.equals(user.mNumberOptionalProtection, mNumberOptionalProtection)) {
            return false;
        }
        // Example: two patients with the same names and protection numbers but body ids 3 and 4
        // are unequal, whatever super.equals found.
        if (user.mDistinguishId != mDistinguishId) {
            return false;
        }
        if (user.mBodyId != mBodyId) {
            return false;
        }
        return equals;        
    }

    /**
     * Getters / Setters
     */
	public long getBodyId() {
		return mBodyId;
	}

    public int getCodePatient() {
        return mCodePatient;
    }

    public long getDistinguishId() {
        return mDistinguishId;
    }

	/**
	 * Returns the stored list itself, not a copy, so adding or removing entries changes this
	 * patient.
	 */
	public ArrayList<PatientSubscription> getListPatientSubscription() {
		return mListPatientSubscription;
	}

	public ArrayList<Subscription> getListSubscription() {
		return mListSubscription;
	}

	public String getNumberOptionalProtection() {
		return mNumberOptionalProtection;
	}

	public String getNumberSocialProtection() {
		return mNumberSocialProtection;
	}

	public String getQRFullFileUri() {
		return mQRFullFileUri;
	}

	public String getQRProfileFileUri() {
		return mQRProfileFileUri;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isTuto() {
		return mTuto;
	}

	public void setBodyId(long mBodyId) {
		this.mBodyId = mBodyId;
	}

    public void setCodePatient(int mCodePatient) {
        this.mCodePatient = mCodePatient;
    }

    public void setDistinguishId(long mDistinguishId) {
        this.mDistinguishId = mDistinguishId;
    }

	/**
	 * Replaces the list reference; passing null makes getListPatientSubscription return null
	 * afterwards.
	 */
	public void setListPatientSubscription(ArrayList<PatientSubscription> mListPatientSubscription) {
		this.mListPatientSubscription = mListPatientSubscription;
	}

	public void setListSubscription(ArrayList<Subscription> mListSubscription) {
		this.mListSubscription = mListSubscription;
	}

	public void setNumberOptionalProtection(String mNumberOptionalProtection) {
		this.mNumberOptionalProtection = mNumberOptionalProtection;
	}

	public void setNumberSocialProtection(String mNumberSocialProtection) {
		this.mNumberSocialProtection = mNumberSocialProtection;
	}

	public void setQRFullFileUri(String mQRFullFileUri) {
		this.mQRFullFileUri = mQRFullFileUri;
	}

	public void setQRProfileFileUri(String mQRProfileFileUri) {
		this.mQRProfileFileUri = mQRProfileFileUri;
	}

	public void setTuto(boolean mTuto) {
		this.mTuto = mTuto;
	}

    public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

}
