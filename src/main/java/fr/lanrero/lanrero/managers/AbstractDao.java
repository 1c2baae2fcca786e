/*
 * Base for the per-table DAOs: subclasses map a model to ContentValues and write it through the
 * two shared helpers below.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;

abstract class AbstractDao {
    abstract ContentValues toContentValues(Object model);

    abstract long insert(Object model);

    abstract long update(Object model);

    abstract long save(Object model);

    /**
     * The id argument is a full WHERE clause such as "ID=5", not a bare value; the result is the
     * count of rows changed.
     */
    int updateRow(String table, String id, ContentValues contentValues) {
        return DatabaseHelper.getInstance().getDatabase().update(table, contentValues, id, null);
    }

    long insertRow(String table, ContentValues contentValues) {
        return DatabaseHelper.getInstance().getDatabase().insert(table, null, contentValues);
    }
}
