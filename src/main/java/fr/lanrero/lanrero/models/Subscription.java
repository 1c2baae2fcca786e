/*
 * Describes a subscription plan with an id, a label, a price and a files count. Gson reads it from
 * JSON, and Android passes it between components as a Parcelable. writeToParcel writes id, files,
 * price and label in that order, and the Parcel constructor, reached through CREATOR, reads them
 * back in the same order, so the two must change together.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Subscription implements Parcelable{

	@SerializedName("id")
    private long mId;
    @SerializedName("label")
    private String mLabel;
    @SerializedName("price")
    private float mPrice;
    @SerializedName("files")
    private int mFiles;

    /**
     * The argument order differs from the field order: files comes before price, and label comes
     * last.
     */
    public Subscription(long mId, int mFiles, float mPrice, String mLabel) {
        this.mId = mId;
        this.mFiles = mFiles;
        this.mPrice = mPrice;
        this.mLabel = mLabel;
    }

    /**
     * Parcelable
     * Creator, write to parcel and constructor with Parcel
     */
    protected Subscription(Parcel in) {
        // A mismatch with the order in writeToParcel would misread every later field, for example
        // reading the float price as the int files count.
        mId = in.readLong();
        mFiles = in.readInt();
        mPrice = in.readFloat();
        // readString returns null when a null label was written, so an unset label stays null
        // after the round trip.
        mLabel = in.readString();
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 states that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here must match the type of its read in the Parcel constructor: long, int,
        // float, then String.
        dest.writeLong(mId);
        dest.writeInt(mFiles);
        dest.writeFloat(mPrice);
        dest.writeString(mLabel);
    }

    /**
     * Getters / Setters
     */
    public int getFiles() {
        return mFiles;
    }

    public long getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setFiles(int mFiles) {
        this.mFiles = mFiles;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public void setPrice(float mPrice) {
        this.mPrice = mPrice;
    }
}
