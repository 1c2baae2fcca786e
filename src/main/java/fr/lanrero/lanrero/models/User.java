/*
 * Base account data shared by Patient and Pro: identity, contact details, password and
 * verification flags, each mapped to a JSON key by Gson. equals compares seven text fields and
 * none of the numeric ids, timestamps or flags. Patient and Pro call it before checking their own
 * fields. The constructor has package access, so new users come from classes in this package or
 * through subclasses.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class User {
    @SerializedName("id") private long mId;
    @SerializedName("firstname") private String mFirstName;
    @SerializedName("lastname") private String mLastName;
    @SerializedName("email") private String mEmail;
    @SerializedName("pass") private String mPassword;
    @SerializedName("gender") private String mGender;
    @SerializedName("birthdate") private String mBirthDate;
    @SerializedName("phone") private String mPhone;
    /**
     * Starts as an empty string while the other strings start as null. Two fresh users are
     * therefore equal on address, and getAddress returns "" until setAddress stores something
     * else.
     */
    @SerializedName("address") private String mAddress = "";
    @SerializedName("how") private String mHow;
    @SerializedName("creation_date") private long mCreationDate;
    @SerializedName("verified") private boolean mVerified;
    @SerializedName("email_verified") private boolean mEmailVerified;
    /**
     * Filled from the JSON key now; setTimestampLastUserGet stores any value without checks.
     */
    @SerializedName("now") private long mTimestampLastUserGet;

    /**
     * The empty body leaves every field at its default, with mAddress as the only string that is
     * not null.
     */
    User() {
    }

    /**
     * Used to compare the current object with an other.
     *
     * @param obj represents an object to compare with.
     * @return true or false.
     */
    @Override
    public boolean equals(Object obj) {
        // Null or a foreign type is not equal. Any field may be null; two nulls count as equal.
        if (!(obj instanceof User)) {
            return false;
        }
        // Example: two users with the same names, email, password, gender, birth date and address
        // but with ids 1 and 2 are equal, because mId is not compared.
        User user = (User) obj;
        if (!Objects.equals(user.mFirstName, mFirstName)) {
            return false;
        }
        if (!Objects.equals(user.mLastName, mLastName)) {
            return false;
        }
        if (!Objects.equals(user.mEmail, mEmail)) {
            return false;
        }
        // The password takes part in equality, so a record holding the password and one without it
        // compare as unequal.
        if (!Objects.equals(user.mPassword, mPassword)) {
            return false;
        }
        if (!Objects.equals(user.mGender, mGender)) {
            return false;
        }
        if (!Objects.equals(user.mBirthDate, mBirthDate)) {
            return false;
        }
        // The last check; reaching the return below means all seven text fields matched.
        if (!Objects.equals(user.mAddress, mAddress)) {
            return false;
        }
        return true;
    }

    /**
     * Getters / Setters
     */
	public String getAddress() {
		return mAddress;
	}

	public String getBirthDate() {
		return mBirthDate;
	}

	public long getCreationDate() {
		return mCreationDate;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getGender() {
		return mGender;
	}

	public String getHow() {
		return mHow;
	}

	public long getId() {
		return mId;
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	 * getP and setP read and write the field mapped to the pass key.
	 */
	public String getP() {
		return mPassword;
	}

    public long getTimestampLastUserGet() {
        return mTimestampLastUserGet;
    }

    public String getPhone() {
		return mPhone;
	}

	public boolean isEmailVerified() {
		return mEmailVerified;
	}

	public boolean isVerified() {
		return mVerified;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public void setBirthDate(String mBirthDate) {
		this.mBirthDate = mBirthDate;
	}

	public void setCreationDate(long mCreationDate) {
		this.mCreationDate = mCreationDate;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public void setEmailVerified(boolean mEmailVerified) {
		this.mEmailVerified = mEmailVerified;
	}

	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}

	public void setGender(String mGender) {
		this.mGender = mGender;
	}

	public void setHow(String mHow) {
		this.mHow = mHow;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}

	public void setP(String mPass) {
		this.mPassword = mPass;
	}

    public void setTimestampLastUserGet(long mTimestampLastUserGet) {
        this.mTimestampLastUserGet = mTimestampLastUserGet;
    }

    public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public void setVerified(boolean mVerified) {
		this.mVerified = mVerified;
	}
}
