/*
 * Pairs an image name with a type. The type is stored as the ordinal of the nested eType enum and
 * turned back into the enum by getEType. The Parcel constructor reads the name and the ordinal in
 * the same order writeToParcel writes them.
 */
package fr.lanrero.lanrero.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageFile implements Parcelable {
    private String mName;
    private int mETypeOrdinal;

    protected ImageFile(Parcel in) {
        mName = in.readString();
        mETypeOrdinal = in.readInt();
    }

    public ImageFile(String name, eType type) {
        mName = name;
        mETypeOrdinal = type.ordinal();
    }


    public eType getEType() {
        // The ordinal indexes values() directly. With HEALTH as the only constant, only 0 is
        // valid, and any other value throws ArrayIndexOutOfBoundsException.
        return eType.values()[mETypeOrdinal];
    }

    public String getName() {
        return mName;
    }

    public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
        @Override
        public ImageFile createFromParcel(Parcel in) {
            return new ImageFile(in);
        }

        @Override
        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mETypeOrdinal);
    }

    public enum eType {
        /**
         * Stored as its ordinal, so new constants must be added after HEALTH to keep 0 meaning
         * HEALTH.
         */
        HEALTH;
    }
}
