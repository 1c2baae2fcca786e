/*
 * Links a server id to a patient id and a visibility id, mapped to JSON keys by Gson; the
 * constructor sets all three fields, and since only getters follow, no method here changes them.
 */
package fr.lanrero.lanrero.models;

import com.google.gson.annotations.SerializedName;

public class PatientEmergencyHealth {

    @SerializedName("id") private long mId;
    @SerializedName("patient_id") private long mPatientId;
    @SerializedName("visibility_id") private long mVisibilityId;

    public PatientEmergencyHealth(long id, long patientId, long visibilityId) {
        mId = id;
        mPatientId = patientId;
        mVisibilityId = visibilityId;
    }

    public long getId() {
        return mId;
    }

    public long getPatientId() {
        return mPatientId;
    }

    public long getVisibilityId() {
        return mVisibilityId;
    }
}
