/*
 * Stores the app's session and account settings as key/value pairs in one private
 * SharedPreferences file named after the package. Each static getter or setter reopens that file
 * from the application context. A getter falls back to a default when its key was never written:
 * the int constants below, 0 for longs, "" for strings, false for booleans, and null for the
 * connected user. Writes go through apply(), so a later read in the same process sees the new
 * value at once while the disk write finishes in the background. The connected user is kept as
 * Gson JSON and rebuilt as either a Pro or a Patient on read.
 */
package fr.lanrero.lanrero.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.User;

public class AppPreferences
{
    //  -------------------------------------------------
    //  Private constants
    //  -------------------------------------------------

    private static final String packageName = LanreRo.instance.getApplicationContext().getPackageName();
    /**
     * Key names inside the shared file; renaming one leaves the value already saved on a device
     * under the old name, where no getter reads it.
     */
    private static final String SP_SESSION_DURATION = "SP_SESSION_DURATION";
    private static final String SP_SESSION_DURATION_MIN = "SP_SESSION_DURATION_MIN";
    private static final String SP_SESSION_DURATION_MAX = "SP_SESSION_DURATION_MAX";
    private static final String SP_SESSION_TIMESTAMP = "SP_SESSION_TIMESTAMP";
    private static final String SP_CONNECTED_USER = "SP_CONNECTED_USER";
    private static final String SP_URL_AGREEMENTS = "SP_URL_AGREEMENTS";
    private static final String SP_CONNECTION_MAX_TRY_REACHED = "SP_CONNECTION_MAX_TRY_REACHED";
    private static final String SP_LAST_CONSULTATION_PATIENT_ID = "SP_LAST_CONSULTATION_PATIENT_ID";
    private static final String SP_URL_LOST_PASS = "SP_URL_LOST_PASS";
    private static final String SP_LOGOUT_FROM_OTHER_DEVICES = "SP_LOGOUT_FROM_OTHER_DEVICES";
    private static final String SP_EMERGENCY_PHONE = "SP_EMERGENCY_PHONE";
    private static final String SP_EMERGENCY_PROCESS_PENDING = "SP_EMERGENCY_PROCESS_PENDING";
    private static final String SP_ACCESS_TEMP_DURATION = "SP_ACCESS_TEMP_DURATION";
    private static final String SP_PUSH_TOKEN = "SP_PUSH_TOKEN";

    /**
     * Fallbacks returned by the matching getters until a setter stores a value; for example,
     * getSessionDurationMax() returns 30 on a fresh install.
     */
    private static final int SP_SESSION_DURATION_DEFAULT = 5;
    private static final int SP_SESSION_DURATION_MIN_DEFAULT = 5;
    private static final int SP_SESSION_DURATION_MAX_DEFAULT = 30;
    private static final int SP_ACCESS_TEMP_DURATION_DEFAULT = 24;

    //  -------------------------------------------------
    //  Public methods (custom)
    //  -------------------------------------------------

    public static User getConnectedUser()
    {
        // Reads the raw JSON; the key is absent on first launch and after setConnectedUser(null),
        // which is the null case handled next.
        String strUser = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(SP_CONNECTED_USER, null);
        if (strUser == null)
        {
            return null;
        }
        User connectedUser;
        // Professional accounts are recognised by their registration fields
        if (strUser.contains("\"adeli\"") && strUser.contains("\"rpps\"") && strUser.contains("\"finess\""))
        {
            // This branch needs all three keys in the JSON; Gson omits null fields by default, so
            // they appear only when those values were non-null when the user was saved.
            connectedUser = new Gson().fromJson(strUser, Pro.class);
        }
        else
        {
            // Any stored user without all three keys is deserialised as a Patient.
            connectedUser = new Gson().fromJson(strUser, Patient.class);
        }
        return connectedUser;
    }

    /**
     * Returns 5 until setSessionDuration runs; nothing here clamps the value between the stored
     * min and max.
     */
    public static int getSessionDuration()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getInt(SP_SESSION_DURATION, SP_SESSION_DURATION_DEFAULT);
    }

    public static int getSessionDurationMin()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getInt(SP_SESSION_DURATION_MIN, SP_SESSION_DURATION_MIN_DEFAULT);
    }

    public static int getSessionDurationMax()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getInt(SP_SESSION_DURATION_MAX, SP_SESSION_DURATION_MAX_DEFAULT);
    }

    /**
     * Returns 0 when no timestamp was ever stored.
     */
    public static long getSessionTimestamp()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getLong(SP_SESSION_TIMESTAMP, 0);
    }

    /**
     * Empty string, not null, when no token has been stored.
     */
    public static String getPushToken()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(SP_PUSH_TOKEN, "");
    }

    /**
     * The min and max setters only store their value; neither adjusts the current session duration
     * to fit the new range.
     */
    public static void setSessionDurationMin(int duration)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putInt(SP_SESSION_DURATION_MIN, duration);
        sP_Editor.apply();
    }

    public static void setSessionDurationMax(int duration)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putInt(SP_SESSION_DURATION_MAX, duration);
        sP_Editor.apply();
    }

    public static void setSessionDuration(int duration)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putInt(SP_SESSION_DURATION, duration);
        sP_Editor.apply();
    }

    public static void setSessionTimestamp(long timestamp)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putLong(SP_SESSION_TIMESTAMP, timestamp);
        sP_Editor.apply();
    }

    public static void setPushToken(String pushToken)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putString(SP_PUSH_TOKEN, pushToken);
        sP_Editor.apply();
    }

    /**
     * Gson serialises the object by its runtime class, so a Pro keeps its own fields in the JSON
     * and getConnectedUser can rebuild it as a Pro.
     */
    public static void setConnectedUser(User user)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        if (user == null)
        {
            // Removing the key, rather than storing a value, is what makes getConnectedUser take
            // its early null return.
            sP_Editor.remove(SP_CONNECTED_USER);
        }
        else
        {
            sP_Editor.putString(SP_CONNECTED_USER, new Gson().toJson(user));
        }
        sP_Editor.apply();
    }

    public static void setConnectionMaxTryReached(boolean reached)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putBoolean(SP_CONNECTION_MAX_TRY_REACHED, reached);
        sP_Editor.apply();
    }

    /**
     * Stays false until setConnectionMaxTryReached(true); once stored, the flag survives restarts
     * until it is set back to false.
     */
    public static boolean isConnectionMaxTryReached()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getBoolean(SP_CONNECTION_MAX_TRY_REACHED, false);
    }

    public static void setLostPassUrl(String url)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putString(SP_URL_LOST_PASS, url);
        sP_Editor.apply();
    }

    /**
     * Like the agreements URL and the emergency phone, this returns "" when nothing was stored, so
     * callers test for empty rather than null.
     */
    public static String getLostPassUrl()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(SP_URL_LOST_PASS, "");
    }

    public static void setEmergencyPhone(String phone)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putString(SP_EMERGENCY_PHONE, phone);
        sP_Editor.apply();
    }

    public static String getEmergencyPhone()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(SP_EMERGENCY_PHONE, "");
    }

    public static void setEmergencyProcessPending(boolean isPending)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putBoolean(SP_EMERGENCY_PROCESS_PENDING, isPending);
        sP_Editor.apply();
    }

    public static boolean isEmergencyProcessPending()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getBoolean(SP_EMERGENCY_PROCESS_PENDING, false);
    }

    public static void setAgreementsUrl(String url)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putString(SP_URL_AGREEMENTS, url);
        sP_Editor.apply();
    }

    public static String getAgreementsUrl()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(SP_URL_AGREEMENTS, "");
    }

    public static void setLastConsultationPatientId(long patientId)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putLong(SP_LAST_CONSULTATION_PATIENT_ID, patientId);
        sP_Editor.apply();
    }

    /**
     * Returns 0 when nothing is stored, which a caller cannot tell apart from a stored id of 0.
     */
    public static long getLastConsultationPatientId()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getLong(SP_LAST_CONSULTATION_PATIENT_ID, 0);
    }

    public static void setLogoutFromOtherDevices(boolean logoutFromOtherDevices)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putBoolean(SP_LOGOUT_FROM_OTHER_DEVICES, logoutFromOtherDevices);
        sP_Editor.apply();
    }

    /**
     * False until setLogoutFromOtherDevices(true) has been stored.
     */
    public static boolean isLogoutFromOtherDevices()
    {
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getBoolean(SP_LOGOUT_FROM_OTHER_DEVICES, false);
    }

    public static void setAccessTempDuration(int duration)
    {
        SharedPreferences.Editor sP_Editor = LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
        sP_Editor.putInt(SP_ACCESS_TEMP_DURATION, duration);
        sP_Editor.apply();
    }

    public static int getAccessTempDuration()
    {
        // Returns 24 until setAccessTempDuration stores another value.
        return LanreRo.instance.getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE).getInt(SP_ACCESS_TEMP_DURATION, SP_ACCESS_TEMP_DURATION_DEFAULT);
    }
}
