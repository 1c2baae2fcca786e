/*
 * Migration step that builds the whole first database schema: lookup tables of names and keys,
 * patient and professional accounts, contacts, access records, health entries with their files and
 * page images, events and subscriptions. createAlterDelete issues plain CREATE TABLE and CREATE
 * INDEX statements one after another, with no IF NOT EXISTS. It must therefore run against a
 * database that has none of these tables, and a failure throws an SQLException partway through.
 * insertUpdateDelete runs no statements, so every lookup table starts empty.
 */
package fr.lanrero.lanrero.managers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Package-private, so only code in the managers package can construct this step.
 */
class DBVersion1 extends DbMigration {
    private static final String TAG = "DBVersion1";

    public DBVersion1() {}

    /**
     * Table order is free here, because SQLite accepts a FOREIGN KEY clause that names a table
     * created later, as HEALTH_FILE does with HEALTH below.
     */
    @Override
    public void createAlterDelete(SQLiteDatabase db) {
        // Each ID INTEGER PRIMARY KEY column is an alias for the SQLite rowid. An insert that
        // leaves ID null gets the next free integer, while an explicit ID is stored as given.
        db.execSQL("create table HOW_MMB(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null" +
                ");");
        // VISIBILITY, ACCESS_TYPE and HEALTH_TYPE carry a required KEY column next to the required
        // display NAME.
        db.execSQL("create table VISIBILITY(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "KEY TEXT not null" +
                ");");
        db.execSQL("create table SPECIALITY(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null" +
                ");");
        db.execSQL("create table ACCESS_TYPE(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "KEY TEXT not null" +
                ");");
        db.execSQL("create table MEDICAL_CONTACT(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null" +
                ");");
        db.execSQL("create table BODY(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null" +
                ");");
        db.execSQL("create table DISTINGUISH(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null" +
                ");"
        );
        // The six tables from DISEASE to HISTORY share one shape: a name, an optional
        // VISIBILITY_ID with no foreign-key constraint, and a HIDDEN flag kept as an integer
        // because SQLite has no boolean type.
        db.execSQL("create table DISEASE(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "HIDDEN INTEGER" +
                ");");
        db.execSQL("create table ALLERGY(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "HIDDEN INTEGER" +
                ");");
        db.execSQL("create table TREATMENT(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "HIDDEN INTEGER" +
                ");");
        db.execSQL("create table TRANSPLANT(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "HIDDEN INTEGER" +
                ");");
        db.execSQL("create table VACCINE(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "HIDDEN INTEGER" +
                ");");
        db.execSQL("create table HISTORY(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "HIDDEN INTEGER" +
                ");");
        db.execSQL("create table HEALTH_TYPE(" +
                "ID INTEGER PRIMARY KEY," +
                "NAME TEXT not null," +
                "KEY TEXT not null" +
                ");");
        db.execSQL("create table SUBSCRIPTION(" +
                "ID INTEGER PRIMARY KEY," +
                "FILES INTEGER not null," +
                "PRICE INTEGER not null," +
                "LABEL TEXT not null" +
                ");");
        // Image bytes are stored inline in the FILE blob. ROTATION becomes 0 when an insert omits
        // it, and USER_ID must always be given.
        db.execSQL("create table PROFILE_PHOTO(" +
                "ID INTEGER PRIMARY KEY," +
                "FILE BLOB," +
                "ROTATION INTEGER default 0," +
                "NAME TEXT not null," +
                "VISIBILITY_ID INTEGER," +
                "USER_ID  INTEGER not null," +
                "UPLOADED INTEGER" +
                ");");
        // TUTO, VERIFIED and EMAIL_VERIFIED are required integers, so every insert has to supply
        // them. CREATION_DATE is stored as an integer, while BIRTH_DATE is stored as text.
        db.execSQL("create table PATIENT(" +
                "ID INTEGER PRIMARY KEY," +
                "EMAIL TEXT not null," +
                "PASS TEXT," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "CODE_PATIENT INTEGER not null," +
                "DISTINGUISH_ID INTEGER," +
                "BODY_ID INTEGER," +
                "URL TEXT not null," +
                "TUTO INTEGER not null," +
                "QR_PROFILE_FILE_URI TEXT," +
                "QR_FILE_URI TEXT," +
                "GENDER TEXT not null," +
                "BIRTH_DATE TEXT not null," +
                "PHONE TEXT," +
                "VERIFIED INTEGER not null," +
                "HOW TEXT," +
                "ADDRESS TEXT," +
                "NUMBER_SOCIAL_PROTECTION TEXT," +
                "NUMBER_OPTIONAL_PROTECTION TEXT," +
                "EMAIL_VERIFIED INTEGER not null," +
                "CREATION_DATE INTEGER not null," +
                "TIMESTAMP_LAST_USER_GET INTEGER" +
                ");");
        // Mirrors PATIENT's login columns but requires the three professional codes, a
        // professional phone and an address, and leaves BIRTH_DATE optional.
        db.execSQL("create table PRO(" +
                "ID INTEGER PRIMARY KEY," +
                "EMAIL TEXT not null," +
                "PASS TEXT," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "GENDER TEXT not null," +
                "BIRTH_DATE TEXT," +
                "PRO_PHONE TEXT not null," +
                "ADDRESS TEXT not null," +
                "CODE_ADELI TEXT not null," +
                "CODE_RPPS TEXT not null," +
                "CODE_FINESS TEXT not null," +
                "PHONE TEXT," +
                "VERIFIED INTEGER not null," +
                "HOW TEXT," +
                "EMAIL_VERIFIED INTEGER not null," +
                "CREATION_DATE INTEGER not null," +
                "TIMESTAMP_LAST_USER_GET INTEGER" +
                ");");
        // Each DOCTOR row belongs to one patient through PATIENT_ID and carries a required
        // MEDICAL_CONTACT_ID.
        db.execSQL("create table DOCTOR(" +
                "ID INTEGER PRIMARY KEY," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "PHONE TEXT not null," +
                "MEDICAL_CONTACT_ID INTEGER not null," +
                "PATIENT_ID INTEGER not null" +
                ");");
        // Link table with no primary key or uniqueness constraint, so the same professional and
        // speciality pair can be stored twice.
        db.execSQL("create table PRO_SPECIALITY(" +
                "PRO_ID INTEGER not null," +
                "SPECIALITY_ID INTEGER not null" +
                ");"
        );
        // PENDING is required, so every insert must state it; CITY and COUNTRY may be null.
        db.execSQL("create table EMERGENCY_CONTACT(" +
                "ID INTEGER PRIMARY KEY," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "PHONE TEXT not null," +
                "MAIL TEXT not null," +
                "CITY TEXT," +
                "COUNTRY TEXT," +
                "PENDING INTEGER not null," +
                "PATIENT_ID INTEGER not null" +
                ");");
        // EXPIRATION_DATE is the only optional date, so an access row may have no expiry. The
        // DOCTOR_ text columns are optional, next to the required IS_DOCTOR flag.
        db.execSQL("create table ACCESS(" +
                "ID INTEGER PRIMARY KEY," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "MAIL TEXT not null," +
                "CREATION_DATE INTEGER not null," +
                "EXPIRATION_DATE INTEGER," +
                "ACCESS_TYPE_ID INTEGER not null," +
                "ACCESS_CODE TEXT not null," +
                "ACTIVE INTEGER not null," +
                "IS_DOCTOR INTEGER not null," +
                "DOCTOR_SPECIALITIES TEXT," +
                "DOCTOR_ADDRESS TEXT," +
                "DOCTOR_MAIL TEXT," +
                "PATIENT_ID INTEGER not null" +
                ");");
        // Names, phone and CODE_PATIENT are kept as plain values in each row rather than as
        // references to another table.
        db.execSQL("create table ACTIVITY(" +
                "ID INTEGER PRIMARY KEY," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "PHONE TEXT not null," +
                "TIMESTAMP INTEGER not null," +
                "ACCESS_TYPE_ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null," +
                "IP TEXT," +
                "CITY TEXT," +
                "COUNTRY TEXT," +
                "CODE_PATIENT TEXT," +
                "IS_DOCTOR INTEGER not null," +
                "PATIENT_ID INTEGER not null" +
                ");");
        // Only PATIENT_ID is required and every measure is nullable. PATIENT_ID has no uniqueness
        // constraint, so a patient can have several rows.
        db.execSQL("create table IMC(" +
                "ID INTEGER PRIMARY KEY," +
                "SIZE_CM INTEGER," +
                "WEIGHT_KG INTEGER," +
                "SIZE_WEIGHT_TIMESTAMP INTEGER, " +
                "IMC INTEGER, " +
                "BLOOD_GROUP TEXT, " +
                "ORGAN_DONOR INTEGER, " +
                "BLOOD_TRANSFUSION INTEGER, " +
                "PREGNANCY INTEGER, " +
                "PREGNANCY_TIMESTAMP INTEGER, " +
                "FETUSES_COUNT INTEGER, " +
                "AMENORRHEA_WEEK INTEGER, " +
                "VISIBILITY_ID INTEGER," +
                "PATIENT_ID INTEGER not null" +
                ");");
        // Patient link tables such as this one hold a patient, an ID and a per-row VISIBILITY_ID
        // with no primary key, so a duplicate row inserts without error.
        db.execSQL("create table PATIENT_DISEASE(" +
                "PATIENT_ID INTEGER not null," +
                "ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null" +
                ");"
        );
        db.execSQL("create table PATIENT_ALLERGY(" +
                "PATIENT_ID INTEGER not null," +
                "ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null" +
                ");"
        );
        db.execSQL("create table PATIENT_TREATMENT(" +
                "PATIENT_ID INTEGER not null," +
                "ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null" +
                ");"
        );
        db.execSQL("create table PATIENT_TRANSPLANT(" +
                "PATIENT_ID INTEGER not null," +
                "ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null" +
                ");"
        );
        db.execSQL("create table PATIENT_VACCINE(" +
                "PATIENT_ID INTEGER not null," +
                "ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null" +
                ");"
        );
        db.execSQL("create table PATIENT_HISTORY(" +
                "PATIENT_ID INTEGER not null," +
                "ID INTEGER not null," +
                "VISIBILITY_ID INTEGER not null" +
                ");"
        );
        // AUTOINCREMENT keeps SQLite from reusing the ID of a deleted row. The cascade removes a
        // file's rows when its HEALTH row is deleted, but SQLite applies it only on connections
        // where foreign-key enforcement is turned on.
        db.execSQL("create table HEALTH_FILE(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NAME TEXT not null," +
                "HEALTH_ID INTEGER not null," +
                "FOREIGN KEY(HEALTH_ID) REFERENCES HEALTH(ID) ON DELETE CASCADE" +
                ");"
        );
        // Indexes the column HealthManager joins on when it counts each health entry's files.
        db.execSQL("CREATE INDEX HEALTH_FILE_INDEX ON HEALTH_FILE(HEALTH_ID);");
        // Each image page points at its HEALTH_FILE row and cascades from it. With enforcement on,
        // deleting a HEALTH row removes its files and then their images. UPLOAD_STATE and ROTATION
        // start at 0 when omitted.
        db.execSQL("create table HEALTH_IMG(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "FILE BLOB," +
                "ROTATION INTEGER default 0," +
                "HEALTH_FILE_ID INTEGER," +
                "NAME TEXT not null," +
                "PAGE INTEGER not null," +
                "UPLOAD_STATE INTEGER DEFAULT 0," +
                "FOREIGN KEY(HEALTH_FILE_ID) REFERENCES HEALTH_FILE(ID) ON DELETE CASCADE" +
                ");"
        );
        db.execSQL("create table HEALTH(" +
                "ID INTEGER PRIMARY KEY," +
                "TIMESTAMP INTEGER not null," +
                "TYPE_ID INTEGER not null," +
                "DESC TEXT," +
                "VISIBILITY_ID INTEGER not null," +
                "EVENT_ID INTEGER," +
                "PATIENT_ID INTEGER not null" +
                ");");
        // Indexes EVENT_ID, the column EventManager joins on to count an event's health entries
        // and the column HealthManager.deleteByEventId filters on.
        db.execSQL("CREATE INDEX HEALTH_INDEX ON HEALTH(EVENT_ID);");
        // The composite key lets one patient hold the same subscription on different platforms. A
        // second row with the same patient, subscription and platform fails with a constraint
        // error.
        db.execSQL("create table PATIENT_SUBSCRIPTION(" +
                "PATIENT_ID INTEGER not null," +
                "SUBSCRIPTION_ID INTEGER not null," +
                "PLATFORM TEXT not null," +
                "EXPIRATION_CARD_TIMESTAMP INTEGER," +
                "BANK_IDENTIFIER TEXT not null," +
                "CHURN_TIMESTAMP INTEGER," +
                "RENEWAL_DAY INTEGER, " +
                "PRIMARY KEY (PATIENT_ID,SUBSCRIPTION_ID,PLATFORM)" +
                ");"
        );
        // TITLE and DESC are both required, so an event cannot be stored with a null description.
        db.execSQL("create table EVENT(" +
                "ID INTEGER PRIMARY KEY," +
                "TIMESTAMP INTEGER not null," +
                "TITLE TEXT not null," +
                "DESC TEXT not null," +
                "PATIENT_ID INTEGER not null" +
                ");"
        );
        // Stores names and AGE directly on each row, tied to a professional by PRO_ID.
        db.execSQL("create table PATIENT_FOR_PRO(" +
                "ID INTEGER PRIMARY KEY," +
                "FIRST_NAME TEXT not null," +
                "LAST_NAME TEXT not null," +
                "AGE INTEGER not null," +
                "TIMESTAMP INTEGER not null," +
                "ACCESS_TYPE_ID INTEGER not null," +
                "PRO_ID INTEGER not null" +
                ");"
        );
    }

    @Override
    public void insertUpdateDelete(SQLiteDatabase db) {

    }
}
