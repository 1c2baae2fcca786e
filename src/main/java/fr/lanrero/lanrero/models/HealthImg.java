/*
 * Holds one page image of a health file: its raw bytes, rotation, page number, parent file id and
 * upload state. The upload state is stored as the ordinal of the nested eUploadState enum, not as
 * the enum itself. Only the name and the page carry SerializedName keys. The image passes between
 * Android components as a Parcelable, where the byte array is written with its length in front so
 * the reader can size the array first.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HealthImg implements Parcelable {
    private long mId;
    private byte[] mFile;
    private int mRotation;
    private long mHealthFileId;
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "page")
    private int mPage;
    /**
     * Holds an eUploadState ordinal: 0 for NOT_UPLOADED, 1 for IN_PROGRESS, 2 for UPLOADED.
     */
    private int mEUploadStateOrdinal;

    public HealthImg(long id, byte[] file, int rotation, long healthFileId,  String name, int page, int eUploadStateOrdinal) {
        mId = id;
        mFile = file;
        mRotation = rotation;
        mHealthFileId = healthFileId;
        mName = name;
        mPage = page;
        mEUploadStateOrdinal = eUploadStateOrdinal;
    }

    protected HealthImg(Parcel in) {
        mId = in.readLong();
        // The length must be read before the bytes, mirroring writeToParcel.
        mFile = new byte[in.readInt()];
        in.readByteArray(mFile);
        mRotation = in.readInt();
        mHealthFileId = in.readLong();
        mName = in.readString();
        mPage = in.readInt();
        mEUploadStateOrdinal = in.readInt();
    }

    public int getEUploadStateOrdinal() {
        return mEUploadStateOrdinal;
    }

    public byte[] getFile() {
        return mFile;
    }

    public long getHealthFileId() {
        return mHealthFileId;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPage() {
        return mPage;
    }

    public int getRotation() {
        return mRotation;
    }

    /**
     * The value is stored without any range check against eUploadState.
     */
    public void setEUploadStateOrdinal(int EUploadStateOrdinal) {
        mEUploadStateOrdinal = EUploadStateOrdinal;
    }

    public void setFile(byte[] file) {
        mFile = file;
    }

    public void setHealthFileId(long healthFileId) {
        mHealthFileId = healthFileId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public static final Creator<HealthImg> CREATOR = new Creator<HealthImg>() {
        @Override
        public HealthImg createFromParcel(Parcel in) {
            return new HealthImg(in);
        }

        @Override
        public HealthImg[] newArray(int size) {
            return new HealthImg[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        // mFile must be non-null here, because reading its length on null throws
        // NullPointerException.
        dest.writeInt(mFile.length);
        dest.writeByteArray(mFile);
        dest.writeInt(mRotation);
        dest.writeLong(mHealthFileId);
        dest.writeString(mName);
        dest.writeInt(mPage);
        dest.writeInt(mEUploadStateOrdinal);
    }

    /**
     * Values are stored by ordinal, so reordering or inserting constants changes the meaning of
     * ordinals that are already stored.
     */
    public enum eUploadState {
        NOT_UPLOADED, IN_PROGRESS, UPLOADED
    }
}
