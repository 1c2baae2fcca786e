/*
 * Persists PatientSubscription rows, each identified by PATIENT_ID, SUBSCRIPTION_ID and PLATFORM
 * together rather than by a single ID. findByKey, update and save all build their selection from
 * those three values, and save uses findByKey to choose between insert and update.
 * findWithSubscriptions joins each row to its SUBSCRIPTION row and reads the same cursor row
 * twice, once here and once through SubscriptionDao, returning the results as pairs.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import fr.lanrero.lanrero.models.PatientSubscription;
import fr.lanrero.lanrero.models.Subscription;

import java.util.ArrayList;

class PatientSubscriptionManager extends AbstractDao {
    @Override
    ContentValues toContentValues(Object o) {
        PatientSubscription patientSubscription = (PatientSubscription) o;
        ContentValues values = new ContentValues();
        values.put("PATIENT_ID", patientSubscription.getPatientId());
        values.put("SUBSCRIPTION_ID", patientSubscription.getSubscriptionId());
        values.put("PLATFORM", patientSubscription.getPlatform());
        values.put("EXPIRATION_CARD_TIMESTAMP", patientSubscription.getExpirationCardTimestamp());
        values.put("BANK_IDENTIFIER", patientSubscription.getBankIdentifier());
        values.put("CHURN_TIMESTAMP", patientSubscription.getChurnTimestamp());
        values.put("RENEWAL_DAY", patientSubscription.getRenewalDay());
        return values;
    }

    private PatientSubscription findByKey(long patientId, long subscriptionId, String platform) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // PLATFORM is text, so it is escaped and quoted while the two ids are not. With 5, 2 and
        // p1, the selection reads PATIENT_ID=5 AND SUBSCRIPTION_ID=2 AND PLATFORM='p1'.
        Cursor cursor = db.query("PATIENT_SUBSCRIPTION", null, "PATIENT_ID=" + patientId + " AND SUBSCRIPTION_ID=" + subscriptionId + " AND PLATFORM=" + DatabaseUtils.sqlEscapeString(String.valueOf(platform)), null, null, null, null);
        PatientSubscription patientSubscription = null;
        if (cursor != null && cursor.moveToFirst()) {
            patientSubscription = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return patientSubscription;
    }

    /**
     * Reads the columns by name, which lets findWithSubscriptions pass in a joined row; only the
     * PatientSubscription columns are taken from it.
     */
    PatientSubscription fromCursor(Cursor cursor) {
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));
        long subscriptionId = cursor.getLong(cursor.getColumnIndex("SUBSCRIPTION_ID"));
        String platform = cursor.getString(cursor.getColumnIndex("PLATFORM"));
        long expirationCardTime = cursor.getLong(cursor.getColumnIndex("EXPIRATION_CARD_TIMESTAMP"));
        String bankIdentifier = cursor.getString(cursor.getColumnIndex("BANK_IDENTIFIER"));
        long churnTimestamp = cursor.getLong(cursor.getColumnIndex("CHURN_TIMESTAMP"));
        int renewalDay = cursor.getInt(cursor.getColumnIndex("RENEWAL_DAY"));

        return new PatientSubscription(
            patientId,
            subscriptionId,
            platform,
            expirationCardTime,
            bankIdentifier,
            churnTimestamp,
            renewalDay
        );
    }

    ArrayList<Pair<PatientSubscription, Subscription>> findWithSubscriptions(long patientId) {
        // SELECT * over the inner join returns the columns of both tables in one row. Patient
        // subscriptions whose SUBSCRIPTION_ID has no SUBSCRIPTION row are left out, and rows come
        // with the highest PRICE first.
        String query = "SELECT * FROM PATIENT_SUBSCRIPTION" +
            " INNER JOIN SUBSCRIPTION" +
            " ON (PATIENT_SUBSCRIPTION.SUBSCRIPTION_ID=SUBSCRIPTION.ID)" +
            " WHERE PATIENT_SUBSCRIPTION.PATIENT_ID=" + patientId + " ORDER BY SUBSCRIPTION.PRICE DESC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(query, null);
        SubscriptionDao subscriptionDao = new SubscriptionDao();

        ArrayList<Pair<PatientSubscription, Subscription>> patientSubscriptions = new ArrayList<>();
        if (cursor != null) {
            // An empty result skips the loop, so the method returns an empty list rather than
            // null.
            while (cursor.moveToNext()) {
                PatientSubscription patientSubscription = fromCursor(cursor);
                // SubscriptionDao decodes the same cursor row, so each pair always comes from one
                // joined row.
                Subscription subscription = subscriptionDao.fromCursor(cursor);
                patientSubscriptions.add(new Pair<>(patientSubscription, subscription));
            }
            cursor.close();
        }

        return patientSubscriptions;
    }

    @Override
    long insert(Object o) {
        return this.insertRow("PATIENT_SUBSCRIPTION", toContentValues(o));
    }

    void deleteByPatientId(long patientId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Removes the patient's rows for every subscription and platform, and the count returned
        // by delete is dropped.
        db.delete("PATIENT_SUBSCRIPTION", "PATIENT_ID=" + patientId, null);
    }

    @Override
    long update(Object o) {
        PatientSubscription patientSubscription = (PatientSubscription) o;
        // Matching on all three key columns limits the update to the one row for that patient,
        // subscription and platform.
        return this.updateRow("PATIENT_SUBSCRIPTION", "PATIENT_ID=" + patientSubscription.getPatientId() +
            " AND SUBSCRIPTION_ID=" + patientSubscription.getSubscriptionId() +
            " AND PLATFORM=" + DatabaseUtils.sqlEscapeString(String.valueOf(patientSubscription.getPlatform())), toContentValues(patientSubscription));
    }

    @Override
    long save(Object o) {
        PatientSubscription patientSubscription = (PatientSubscription) o;
        // When no row has the same three-part key, a new row is inserted. The same patient and
        // subscription on a second platform therefore gets its own row.
        PatientSubscription ddb = findByKey(patientSubscription.getPatientId(), patientSubscription.getSubscriptionId(), patientSubscription.getPlatform());
        if (ddb == null) {
            return insert(patientSubscription);
        }
        return update(patientSubscription);
    }
}
