/*
 * Holds one health record, linked to an event and a patient through their ids, with a type and a
 * visibility id and an optional list of attached HealthFile objects. Records are loaded through
 * Gson or the constructors and cross Android components as a Parcelable. The list is written
 * behind a one-byte null marker, so a null list and an empty list each survive the round trip
 * unchanged. Equality and hashing use the id only, so two records with the same id count as the
 * same record in sets and maps.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Health implements Parcelable {
    @SerializedName(value = "id")
    private long mId;
    @SerializedName(value = "timestamp")
    private long mTimestamp;
    @SerializedName(value = "type_id")
    private long mTypeId;
    @SerializedName(value = "desc")
    private String mDesc;
    @SerializedName(value = "visibility_id")
    private long mVisibilityId;
    @SerializedName(value = "event_id")
    private long mEventId;
    @SerializedName(value = "patient_id")
    private long mPatientId;
    /**
     * The list may be null, both when built by either constructor and when the Parcel marker byte
     * is 0x00.
     */
    @SerializedName(value = "files")
    private List<HealthFile> mListHealthFile;
    /**
     * The count is kept separately from mListHealthFile and is never computed from it here, so the
     * two can differ.
     */
    private int mCountHealthFile = 0;

    public Health() {
    }

    public Health(long id, long timestamp, long type, String desc, long visibility, long eventID, long patientID) {
        mId = id;
        mTimestamp = timestamp;
        mTypeId = type;
        mDesc = desc;
        mVisibilityId = visibility;
        mEventId = eventID;
        mPatientId = patientID;
    }

    protected Health(Parcel in) {
        mId = in.readLong();
        mTimestamp = in.readLong();
        mTypeId = in.readLong();
        mDesc = in.readString();
        mVisibilityId = in.readLong();
        mEventId = in.readLong();
        mPatientId = in.readLong();
        // A marker byte of 0x01 means a list follows. Any other value yields a null list.
        if (in.readByte() == 0x01) {
            mListHealthFile = new ArrayList<>();
            // readList rebuilds each element through HealthFile's CREATOR, found with HealthFile's
            // class loader.
            in.readList(mListHealthFile, HealthFile.class.getClassLoader());
        } else {
            mListHealthFile = null;
        }
        // Read after the optional list block, matching writeToParcel. It must stay last on both sides.
        mCountHealthFile = in.readInt();
    }

    public int getCountHealthFile() {
        return mCountHealthFile;
    }

    public String getDesc() {
        return mDesc;
    }

    public long getEventId() {
        return mEventId;
    }

    public long getId() {
        return mId;
    }

    public List<HealthFile> getListHealthFile() {
        return mListHealthFile;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getTypeId() {
        return mTypeId;
    }

    public long getVisibilityId() {
        return mVisibilityId;
    }

    public void setCountHealthFile(int countHealthFile) {
        mCountHealthFile = countHealthFile;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setPatientId(long patientId) {
        mPatientId = patientId;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setTypeId(long typeId) {
        mTypeId = typeId;
    }

    public void setVisibilityId(long visibilityId) {
        mVisibilityId = visibilityId;
    }

    @Override
    public boolean equals(Object o) {
        // Two records are equal when their ids match. Other fields are not compared; null or
        // another type is not equal.
        if (!(o instanceof Health)) {
            return false;
        }
        Health h = (Health) o;
        return h.mId == mId;
    }

    /**
     * From the id alone, as equals.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves. For example, id 1
        // gives 1, and id 4294967296 (2^32) gives 2^32 XOR 1, whose low 32 bits are also 1.
        return (int) (mId ^ (mId >>> 32));
    }

    public static final Creator<Health> CREATOR = new Creator<Health>() {
        @Override
        public Health createFromParcel(Parcel in) {
            return new Health(in);
        }

        @Override
        public Health[] newArray(int size) {
            return new Health[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mTimestamp);
        dest.writeLong(mTypeId);
        dest.writeString(mDesc);
        dest.writeLong(mVisibilityId);
        dest.writeLong(mEventId);
        dest.writeLong(mPatientId);
        // The marker byte tells the Parcel constructor whether a list follows. Without it, a null
        // list could not be told apart from the next value.
        if (mListHealthFile == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListHealthFile);
        }
        // The count is written after the optional list, whether or not the list is present.
        dest.writeInt(mCountHealthFile);
    }
}
