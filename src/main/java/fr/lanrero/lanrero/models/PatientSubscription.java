/*
 * Records one patient's subscription: the plan id, the platform, the card expiry, a bank
 * identifier, a churn time and a renewal day, all mapped to JSON keys by Gson. There is a full
 * constructor and plain setters that store values without checks. Patient keeps a list of these
 * under its subscription key.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class PatientSubscription {

	@SerializedName("patient_id")
    private long mPatientId;
    @SerializedName("subscription_id")
    private long mSubscriptionId;
    @SerializedName("platform")
    private String mPlatform;
    /**
     * The expiration_card key is stored as a long timestamp, so the server must send a number
     * here, not a formatted date.
     */
    @SerializedName("expiration_card")
    private long mExpirationCardTimestamp;
    @SerializedName("bank_identifier")
    private String mBankIdentifier;
    /**
     * The churn_date key is likewise read into a long, so a date arriving as text would not fit
     * this field.
     */
    @SerializedName("churn_date")
    private long mChurnTimestamp;
    /**
     * Stored as an int with no range check; 0, negative or out-of-month values are kept as given.
     */
    @SerializedName("renewal_day")
    private int mRenewalDay;

    /**
     * All seven fields are set in one call; the string arguments may be null and are stored as
     * they are.
     */
    public PatientSubscription(long mPatientId, long mSubscriptionId, String mPlatform,
            long mExpirationCardTimestamp, String mBankIdentifier, long mChurnTimestamp, int mRenewalDay) {
        this.mPatientId = mPatientId;
        this.mSubscriptionId = mSubscriptionId;
        this.mPlatform = mPlatform;
        this.mExpirationCardTimestamp = mExpirationCardTimestamp;
        this.mBankIdentifier = mBankIdentifier;
        this.mChurnTimestamp = mChurnTimestamp;
        this.mRenewalDay = mRenewalDay;
    }

    /**
     * Getters / Setters
     */
	public String getBankIdentifier() {
		return mBankIdentifier;
	}

	public long getChurnTimestamp() {
		return mChurnTimestamp;
	}

	public long getExpirationCardTimestamp() {
		return mExpirationCardTimestamp;
	}

	public long getPatientId() {
		return mPatientId;
	}

	public String getPlatform() {
		return mPlatform;
	}

	public int getRenewalDay() {
		return mRenewalDay;
	}

	public long getSubscriptionId() {
		return mSubscriptionId;
	}

	public void setBankIdentifier(String mBankIdentifier) {
		this.mBankIdentifier = mBankIdentifier;
	}

	public void setChurnTimestamp(long mChurnTimestamp) {
		this.mChurnTimestamp = mChurnTimestamp;
	}

	public void setExpirationCardTimestamp(long mExpirationCardTimestamp) {
		this.mExpirationCardTimestamp = mExpirationCardTimestamp;
	}

	public void setPatientId(long mPatientId) {
		this.mPatientId = mPatientId;
	}

	public void setPlatform(String mPlatform) {
		this.mPlatform = mPlatform;
	}

	public void setRenewalDay(int mRenewalDay) {
		this.mRenewalDay = mRenewalDay;
	}

	public void setSubscriptionId(long mSubscriptionId) {
		this.mSubscriptionId = mSubscriptionId;
	}

    
}
