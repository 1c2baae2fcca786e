package fr.lanrero.lanrero.managers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Define the method that will contain all the code to migrate to a version
 */
abstract class DbMigration {
    /**
     * Schema changes run before data changes for each version.
     */
    protected abstract void createAlterDelete(SQLiteDatabase db);
    protected abstract void insertUpdateDelete(SQLiteDatabase db);
}
