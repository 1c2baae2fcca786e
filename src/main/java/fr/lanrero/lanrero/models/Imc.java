/*
 * Holds one record of body measures and pregnancy details for a patient. Gson fills it through the
 * @SerializedName keys, and Android passes it between components as a Parcelable. writeToParcel
 * flattens the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order, so the two must always change together. Getters and setters make
 * no checks: every value, mImc included, is stored exactly as given, and no field is derived from
 * another here.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Imc implements Parcelable {

    /**
     * Server key id; it stays 0 until Gson or setId sets it, since a long field starts at 0.
     */
    @SerializedName("id") private long mId;
    @SerializedName("size_cm") private int mSizeCm;
    @SerializedName("weight_kg") private int mWeightKg;
    @SerializedName("size_weight_timestamp") private long mSizeWeightTimestamp;
    @SerializedName("imc") private float mImc;
    @SerializedName("blood_group") private String mBloodGroup;
    @SerializedName("organ_donor") private boolean mOrganDonor;
    @SerializedName("blood_transfusion") private boolean mBloodTransfusion;
    @SerializedName("pregnancy") private boolean mPregnancy;
    @SerializedName("fetuses_count") private int mFetusesCount;
    @SerializedName("pregnancy_timestamp") private long mPregnancyTimestamp;
    @SerializedName("amenorrhea_week") private int mAmenorrheaWeek;
    /**
     * The JSON key here is visibility, whereas PatientEmergencyHealth reads its visibility id from
     * visibility_id.
     */
    @SerializedName("visibility") private long mVisibilityId;

    @SerializedName("patient_id") private long mPatientId;

    /**
     * The empty constructor gives Gson an instance to fill, and leaves every number at 0, every
     * flag false and mBloodGroup null.
     */
    public Imc() {
    }

    /**
     * Parcelable
     * Creator, write to parcel and constructor with Parcel
     */
    protected Imc(Parcel in) {
        // Reads must follow the exact order and types used in writeToParcel; reading an int where
        // a long was written would shift every later field.
        mId = in.readLong();
        mSizeCm = in.readInt();
        mWeightKg = in.readInt();
        mSizeWeightTimestamp = in.readLong();
        mImc = in.readFloat();
        // readString gives back null when null was written, so an unset blood group survives the
        // round trip.
        mBloodGroup = in.readString();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        mOrganDonor = in.readByte() != 0;
        mBloodTransfusion = in.readByte() != 0;
        mPregnancy = in.readByte() != 0;
        mFetusesCount = in.readInt();
        mPregnancyTimestamp = in.readLong();
        mAmenorrheaWeek = in.readInt();
        mVisibilityId = in.readLong();
        mPatientId = in.readLong();
    }

    /**
     * Android needs this static CREATOR to rebuild an Imc from a Parcel; newArray only allocates
     * an array of nulls of the requested length.
     */
    public static final Creator<Imc> CREATOR = new Creator<Imc>() {
        @Override
        public Imc createFromParcel(Parcel in) {
            return new Imc(in);
        }

        @Override
        public Imc[] newArray(int size) {
            return new Imc[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 states that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fourteen fields are written here; keep this order in step with the Parcel constructor.
        dest.writeLong(mId);
        dest.writeInt(mSizeCm);
        dest.writeInt(mWeightKg);
        dest.writeLong(mSizeWeightTimestamp);
        dest.writeFloat(mImc);
        // writeString accepts null, so an unset blood group is written as null rather than
        // throwing.
        dest.writeString(mBloodGroup);
        // Example: mOrganDonor true writes byte 1, which the Parcel constructor turns back into
        // true; false writes 0.
        dest.writeByte((byte) (mOrganDonor ? 1 : 0));
        dest.writeByte((byte) (mBloodTransfusion ? 1 : 0));
        dest.writeByte((byte) (mPregnancy ? 1 : 0));
        dest.writeInt(mFetusesCount);
        dest.writeLong(mPregnancyTimestamp);
        dest.writeInt(mAmenorrheaWeek);
        dest.writeLong(mVisibilityId);
        dest.writeLong(mPatientId);
    }

    /**
     * Getters / Setters
     */
    public int getAmenorrheaWeek() {
        return mAmenorrheaWeek;
    }

    public String getBloodGroup() {
        return mBloodGroup;
    }

    public int getFetusesCount() {
        return mFetusesCount;
    }

    public long getId() {
        return mId;
    }

    public float getImc() {
        return mImc;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public long getPregnancyTimestamp() {
        return mPregnancyTimestamp;
    }

    public int getSizeCm() {
        return mSizeCm;
    }

    public long getSizeWeightTimestamp() {
        return mSizeWeightTimestamp;
    }

    public long getVisibilityId() {
        return mVisibilityId;
    }

    public int getWeightKg() {
        return mWeightKg;
    }

    public boolean isBloodTransfusion() {
        return mBloodTransfusion;
    }

    public boolean isOrganDonor() {
        return mOrganDonor;
    }

    public boolean isPregnancy() {
        return mPregnancy;
    }

    public void setAmenorrheaWeek(int mAmenorrheaWeek) {
        this.mAmenorrheaWeek = mAmenorrheaWeek;
    }

    public void setBloodGroup(String mBloodGroup) {
        this.mBloodGroup = mBloodGroup;
    }

    public void setBloodTransfusion(boolean mBloodTransfusion) {
        this.mBloodTransfusion = mBloodTransfusion;
    }

    public void setFetusesCount(int mFetusesCount) {
        this.mFetusesCount = mFetusesCount;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setImc(float mImc) {
        this.mImc = mImc;
    }

    public void setOrganDonor(boolean mOrganDonor) {
        this.mOrganDonor = mOrganDonor;
    }

    public void setPatientId(long mPatientId) {
        this.mPatientId = mPatientId;
    }

    public void setPregnancy(boolean mPregnancy) {
        this.mPregnancy = mPregnancy;
    }

    public void setPregnancyTimestamp(long mPregnancyTimestamp) {
        this.mPregnancyTimestamp = mPregnancyTimestamp;
    }

    public void setSizeCm(int mSizeCm) {
        this.mSizeCm = mSizeCm;
    }

    public void setSizeWeightTimestamp(long mSizeWeightTimestamp) {
        this.mSizeWeightTimestamp = mSizeWeightTimestamp;
    }

    public void setVisibilityId(long mVisibilityId) {
        this.mVisibilityId = mVisibilityId;
    }

    public void setWeightKg(int mWeightKg) {
        this.mWeightKg = mWeightKg;
    }
}
