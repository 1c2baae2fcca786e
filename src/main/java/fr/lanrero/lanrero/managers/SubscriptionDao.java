/*
 * Keeps Subscription rows, with ID, FILES, PRICE and LABEL, in the SUBSCRIPTION table. It supports
 * lookup by id, a full list ordered by price, and a lookup of the zero-price entry. save uses
 * findById to decide between insert and update.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Subscription;

import java.util.ArrayList;
import java.util.List;

class SubscriptionDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object object) {
        Subscription subscription = (Subscription)object;
        ContentValues values = new ContentValues();
        values.put("ID", subscription.getId());
        values.put("FILES", subscription.getFiles());
        values.put("PRICE", subscription.getPrice());
        values.put("LABEL", subscription.getLabel());
        return values;
    }
    Subscription findById(long id) {
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("SUBSCRIPTION", null, "ID=" + id , null, null, null, null);
        if( cursor != null && cursor.moveToFirst() ) {
            Subscription subscription = fromCursor(cursor);
            cursor.close();
            return subscription;
        }
        if( cursor != null )
            cursor.close();
        return null;
    }
    Subscription fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        int files = cursor.getInt(cursor.getColumnIndex("FILES"));
        // PRICE is read as a float, which matches the float that the Subscription constructor
        // takes.
        float price = cursor.getFloat(cursor.getColumnIndex("PRICE"));
        String label = cursor.getString(cursor.getColumnIndex("LABEL"));
        return new Subscription(id, files, price, label);
    }
    List<Subscription> findAll() {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        // Ordered by price ascending, so the cheapest subscription comes first.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("SUBSCRIPTION", null, null, null, null, null, "PRICE ASC");
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                subscriptions.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return subscriptions;
    }
    @Override
    long insert(Object object) {
        return insertRow("SUBSCRIPTION", toContentValues(object));
    }
    Subscription findFree() {
        // Matches rows whose price equals zero. If there are several, the first row the unordered
        // query returns is used.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("SUBSCRIPTION", null, "PRICE=0" , null, null, null, null);
        if( cursor != null && cursor.moveToFirst() ) {
            Subscription subscription = fromCursor(cursor);
            cursor.close();
            return subscription;
        }
        // Returns null when no zero-price subscription exists.
        return null;
    }
    @Override
    long update(Object object) {
        return updateRow("SUBSCRIPTION", "ID=" + ((Subscription)(object)).getId(), toContentValues(object));
    }
    @Override
    long save(Object object) {
        // Upsert keyed on id, as in the other reference DAOs.
        Subscription subscription = (Subscription)object;
        if( findById(subscription.getId()) == null )
            return insert(subscription);
        else
            return update(subscription);
    }
}
