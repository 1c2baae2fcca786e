/*
 * Opens the app's single SQLite database and builds its schema through migration classes found by
 * reflection. On first creation, and on each upgrade, runMigrations loads classes named
 * DBVersion1, DBVersion2 and so on from this package. It runs each one's schema step and then its
 * data step. getDatabase opens the writable connection once and reuses it until close resets the
 * flag.
 */
package fr.lanrero.lanrero.managers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fr.lanrero.lanrero.LanreRo;

import java.lang.reflect.InvocationTargetException;

public class DatabaseHelper extends SQLiteOpenHelper {
    private SQLiteDatabase database = null;
    private static DatabaseHelper instance;
    private static boolean dbOpened;

    private DatabaseHelper() {
        // Database file "LanreRo.db" at schema version 1. LanreRo.instance must already be set
        // when getInstance is first called. The loop bound in runMigrations goes with this version
        // number.
        super(LanreRo.instance.getApplicationContext(), "LanreRo.db", null, 1);
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this on every open, before onCreate or onUpgrade. The ON DELETE
     * CASCADE clauses of the temp health tables depend on it.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        //Enable foreign keys
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        runMigrations(0, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        runMigrations(oldVersion, db);

    }

    //Run migrations from a version to a greater version
    private void runMigrations(int fromVersion, SQLiteDatabase db) {
        String packageName = getClass().getPackage().getName();
        // The upper bound 2 is one past the current version. A fresh database (fromVersion 0) runs
        // only DBVersion1, and an upgrade from version 1 runs nothing.
        for (int i = fromVersion + 1; i < 2; i++) {
            try {
                // Each migration class needs a no-argument constructor and the two methods named
                // below, each taking one SQLiteDatabase.
                Object migration = Class.forName(packageName + ".DBVersion" + i).newInstance();
                migration.getClass().getMethod("createAlterDelete", SQLiteDatabase.class).invoke(migration, db);
                migration.getClass().getMethod("insertUpdateDelete", SQLiteDatabase.class).invoke(migration, db);
            } catch (InstantiationException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                Log.e("DbOpenHelper", "createOrUpgradeDatabase", e);
                // Thrown on, so the open rolls back and leaves the version as it was.
                throw new IllegalStateException(e);
            }
        }
    }

    public SQLiteDatabase getDatabase() {
        openDatabase();
        return this.database;
    }

    public void openDatabase() {
        // The flag skips getWritableDatabase after the first call. close() clears it, so the next
        // getDatabase reopens the connection.
        if (!dbOpened) {
            this.database = getWritableDatabase();
            dbOpened = true;
        }
    }

    @Override
    public void close() {
        if (this.database != null && dbOpened) {
            this.database.close();
            dbOpened = false;
        }
    }

}
