/*
 * Holds a user's profile photo. Its server id, name, visibility and owner are mapped to JSON keys
 * by Gson, and alongside them sit the raw image bytes, a rotation and an uploaded flag, which
 * carry no @SerializedName. The constructor sets all seven fields, and the setters replace them
 * without checks.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class ProfilePhoto {

	@SerializedName("id") private long mId;
    @SerializedName("name") private String mName;
    /**
     * getFile and setFile pass this same array reference in and out, so a caller that changes the
     * array's contents changes this photo.
     */
    private byte[] mFile;
    private int mRotation;
    @SerializedName("visibility") private long mVisibilityId;
    @SerializedName("user_id") private long mUserId;
    /**
     * Only the constructor's isUploaded argument and setUploaded set this flag; nothing here
     * changes it on its own.
     */
    private boolean mUploaded;

    public ProfilePhoto(long id, byte[] file, int rotation, String name, long visibilityId, long userId, boolean isUploaded) {
        mId = id;
        mFile = file;
        mRotation = rotation;
        mName = name;
        mVisibilityId = visibilityId;
        mUserId = userId;
        mUploaded = isUploaded;
    }

    public byte[] getFile() {
        return mFile;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getVisibilityId() {
        return mVisibilityId;
    }

    public boolean isUploaded() {
        return mUploaded;
    }

    public void setFile(byte[] mFile) {
        this.mFile = mFile;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setRotation(int mRotation) {
        this.mRotation = mRotation;
    }

    public void setUploaded(boolean mUploaded) {
        this.mUploaded = mUploaded;
    }

    public void setUserId(long mUserId) {
        this.mUserId = mUserId;
    }

    public void setVisibilityId(long mVisibilityId) {
        this.mVisibilityId = mVisibilityId;
    }
}
