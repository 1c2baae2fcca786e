/*
 * Stores the current user's activities in the local activity table and reads them back through a
 * lazily created singleton.
 */
package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Local storage of the current user's activities
 */
public class ActivityManager extends AbstractManager {
    private static ActivityManager instance;

    private ActivityDao activityTable;

    public static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    private ActivityManager() {
        activityTable = new ActivityDao();
    }

    /**
     * Replaces the user's activities inside one database transaction: it deletes the user's rows,
     * then inserts each new one. If anything throws before setTransactionSuccessful,
     * endTransaction rolls it all back and the old rows stay. Requires a logged-in user.
     */
    void saveActivities(List<Activity> activities) {
        DatabaseHelper.getInstance().getDatabase().beginTransaction();
        try {
            activityTable.deleteByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
            for (Activity activity : activities) {
                activityTable.insert(activity);
            }
        DatabaseHelper.getInstance().getDatabase().setTransactionSuccessful();
        } finally {
            DatabaseHelper.getInstance().getDatabase().endTransaction();
        }
    }

    /**
     * Returns an empty list, not null, when no user is logged in.
     */
    public List<Activity> getActivities() {
        List<Activity> activities = new ArrayList<>();
        if (UserSessionManager.getInstance().getCurrentUser() != null) {
            activities = activityTable.findByPatientId(UserSessionManager.getInstance().getCurrentUser().getId());
        }
        return activities;
    }
}
