/*
 * Holds one event of a patient, with its id, timestamp, title, description and patient id, loaded
 * through Gson or the constructors. It passes between Android components as a Parcelable. The
 * Parcel constructor reads the fields in the same order writeToParcel writes them. mCountHealth is
 * local state kept alongside the API fields and is carried through the Parcel as well.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Event implements Parcelable {
    @SerializedName(value = "id")
    private long mId;
    @SerializedName(value = "timestamp")
    private long mTimestamp;
    @SerializedName(value = "title")
    private String mTitle;
    @SerializedName(value = "desc")
    private String mDesc;
    @SerializedName(value = "patient_id")
    private long mPatientId;
    /**
     * No SerializedName maps this field to an API key. It starts at 0 and changes only through
     * setCountHealth or the Parcel constructor.
     */
    private int mCountHealth = 0;

    /**
     * Leaves the ids and the timestamp at 0 and the strings null until the setters fill them.
     */
    public Event() {
    }

    public Event(long id, long timestamp, String title, String desc, long patientId) {
        mId = id;
        mTimestamp = timestamp;
        mTitle = title;
        mDesc = desc;
        mPatientId = patientId;
    }

    /**
     * The reads follow writeToParcel: two longs, two strings, a long, then the int count.
     */
    protected Event(Parcel in) {
        mId = in.readLong();
        mTimestamp = in.readLong();
        mTitle = in.readString();
        mDesc = in.readString();
        mPatientId = in.readLong();
        mCountHealth = in.readInt();
    }

    public int getCountHealth() {
        return mCountHealth;
    }

    public String getDesc() {
        return mDesc;
    }

    public long getId() {
        return mId;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setCountHealth(int countHealth) {
        mCountHealth = countHealth;
    }

    public void setDesc(String desc) {
        mDesc = desc;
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

    public void setTitle(String title) {
        mTitle = title;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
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
        dest.writeString(mTitle);
        dest.writeString(mDesc);
        dest.writeLong(mPatientId);
        // Written last, so it must also be read last, as in the Parcel constructor.
        dest.writeInt(mCountHealth);
    }

    @Override
    public String toString() {
        // Converting the event to a string shows only its title, which is null if the title was
        // never set.
        return mTitle;
    }
}
