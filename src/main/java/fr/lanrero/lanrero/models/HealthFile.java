/*
 * Holds one named file attached to a health record through mHealthId, with an optional list of
 * HealthImg pages. Instances come from the constructor or Gson, and pass between Android
 * components as a Parcelable. The list is written behind a one-byte null marker that the Parcel
 * constructor checks before reading it. Equality and hashing use the name alone, so two files with
 * the same name count as one, whatever their ids or images.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class HealthFile implements Parcelable {
    /**
     * Unlike the other fields, the id has no SerializedName, so Gson binds it by the field name
     * mId.
     */
    private long mId;
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "imgs")
    private ArrayList<HealthImg> mListHealthImg;
    @SerializedName(value = "health_id")
    private long mHealthId;

    /**
     * The list reference is stored as given. Later changes to the caller's list show up in this
     * object, and the getter returns the same list.
     */
    public HealthFile(long id, String name, ArrayList<HealthImg> listHealthImg, long healthId) {
        mId = id;
        mName = name;
        mListHealthImg = listHealthImg;
        mHealthId = healthId;
    }

    /**
     * The reads mirror writeToParcel: the id, the name, the marker byte with its optional list,
     * then the health id.
     */
    protected HealthFile(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        // Only 0x01 announces a list. Any other marker leaves the list null.
        if (in.readByte() == 0x01) {
            mListHealthImg = new ArrayList<>();
            in.readList(mListHealthImg, HealthImg.class.getClassLoader());
        } else {
            mListHealthImg = null;
        }
        mHealthId = in.readLong();
    }

    public long getHealthId() {
        return mHealthId;
    }

    public long getId() {
        return mId;
    }

    public ArrayList<HealthImg> getListHealthImg() {
        return mListHealthImg;
    }

    public String getName() {
        return mName;
    }

    public void setHealthId(long healthId) {
        mHealthId = healthId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setListHealthImg(ArrayList<HealthImg> listHealthImg) {
        mListHealthImg = listHealthImg;
    }

    public void setName(String name) {
        mName = name;
    }

    public static final Creator<HealthFile> CREATOR = new Creator<HealthFile>() {
        @Override
        public HealthFile createFromParcel(Parcel in) {
            return new HealthFile(in);
        }

        @Override
        public HealthFile[] newArray(int size) {
            return new HealthFile[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Null or another type is not equal.
        if (!(o instanceof HealthFile)) {
            return false;
        }
        HealthFile hf = (HealthFile) o;
        // Files are equal when their names match (two null names too). The id and the images are
        // ignored.
        if (Objects.equals(hf.mName, mName)) {
            return true;
        }
        return false;
    }

    /**
     * From the name alone, as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        // A null list writes only the 0x00 marker, so the Parcel constructor restores it as null
        // rather than empty.
        if (mListHealthImg == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListHealthImg);
        }
        dest.writeLong(mHealthId);
    }
}
