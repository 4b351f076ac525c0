/*
 * Ships a prebuilt SQLite Bible database inside the app's assets and answers queries against it.
 * prepareDatabase probes for the file at databasePath plus dbName. If the file is absent, it lets
 * SQLiteOpenHelper create an empty file and overwrites it with the asset's bytes. openDatabase
 * must then be called to set the read-write database field, which rawQuery, searchVerses, query,
 * updateColor and updateDone all use. close releases that connection and the helper's own, and
 * onUpgrade recopies the asset when the stored schema version is older than 10.
 */
package com.BelriTro.AudioBibleEsV2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BibleDatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    String databasePath = null;
    /**
     * Read once, when the class loads, from a string resource through App's context; the same name
     * is used for the asset file and the file on disk.
     */
    private static String dbName = App.getAppContext().getString(R.string.Db_name);
    private SQLiteDatabase database;

    public BibleDatabaseHelper(Context context) {
        // No cursor factory; SQLiteOpenHelper compares version 10 with the version stored in the
        // file to decide whether to call onUpgrade.
        super(context, dbName, null, 10);
        this.context = context;
        // path of the app's databases folder
        databasePath = "/data/data/" + context.getPackageName() + "/databases/";
        Log.e("Path 1", databasePath);

    }

    /**
     * Copies database from this apps /assets folder into
     * the just created empty database in the
     * systems folder, from where it can be accessed and
     * handled.
     * This is done by transferring bytestream.
     */
    private void copyDatabaseFromAssets() throws IOException {
        // The asset must be named exactly dbName; open throws IOException if it is not found.
        InputStream myInput = context.getAssets().open(dbName);
        // Path to the just created empty db
        String outFileName = databasePath + dbName;
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[10];
        int length;
        // Copies in chunks of at most 10 bytes and stops at the first read that returns no bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Runs the SQL text as given on the opened connection and moves to the first row so callers
     * can read columns at once; on an empty result moveToFirst returns false and the cursor stays
     * before the first row.
     */
    public Cursor rawQuery(String selectQuery) {
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Maps bookId to an inclusive Book range: 1 gives 1–66, 2 gives 1–39, 3 gives 40–66, 4 to 12
     * give smaller spans, and 99 gives book 1 only; any other value up to 100 keeps the default
     * 1–66.
     */
    public Cursor searchVerses(String keyword, int bookId) {

        String range = "1 and 66";

        switch (bookId) {
            case 1:
                range = " 1 and 66 ";
                break;
            case 2:
                range = " 1 and 39 ";
                break;
            case 3:
                range = " 40 and 66";
                break;
            case 4:
                range = " 1 and 5 ";
                break;
            case 5:
                range = " 6 and 17 ";
                break;
            case 6:
                range = " 18 and 22 ";
                break;
            case 7:
                range = " 23 and 27 ";
                break;
            case 8:
                range = " 28 and 39 ";
                break;
            case 9:
                range = " 40 and 44 ";
                break;
            case 10:
                range = " 45 and 58 ";
                break;
            case 11:
                range = " 59 and 65 ";
                break;
            case 12:
                range = " 66 and 66 ";
                break;
            case 99:
                range = " 1 and 1 ";
                break;
        }

        // Checked after the switch, so it overrides any range chosen there; for example 143
        // becomes "43 and 43".
        if (bookId > 100) {
            bookId = bookId - 100;
            range = bookId + " and " + bookId;
        }

        // The range is spliced into the SQL text, while the lowercased keyword wrapped in %
        // wildcards is bound as a parameter; at most 200 rows are returned.
        String query = "SELECT * FROM Bible where Book BETWEEN " + range + " and Scripture LIKE ? limit 200";
        Cursor cursor = database.rawQuery(query, new String[]{"%" + keyword.toLowerCase() + "%"});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Passes straight through to SQLiteDatabase.query and, unlike rawQuery, leaves the cursor
     * before its first row.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy);
        return cursor;
    }

    public void prepareDatabase() throws IOException {

        boolean dbExist = databaseExists();
        // mkdir creates only the last folder of this path, so it succeeds only if the parent
        // folders already exist.
        File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/Data/com.BelriTro.BibleAudioEN/");
        File db = new File(databasePath);

        if (!sd.exists())
            sd.mkdir();
        if (!db.exists())
            db.mkdir();

        if (dbExist) {
            //do nothing - database already exist
        } else {

            //By calling this method an empty database will be created into the default system path
            //of your application so we are going to be able to overwrite that database with our database.
            this.getReadableDatabase();

            // A failed copy is rethrown as an Error rather than as the declared IOException, so a
            // caller's IOException handler won't catch it.
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database" + e);
            }
        }
    }

    /**
     * book, chapter and verse go into the WHERE text, and color is bound as parameter 1; the
     * transaction commits only if execute returns, and finally ends it and closes the statement in
     * every case.
     */
    public void updateColor(String book, String chapter, String verse, String color) {
        String query = "UPDATE Bible SET color = ? WHERE Book =" + book + " and Chapter = " + chapter + " and Verse =" + verse;
        SQLiteStatement stmt = database.compileStatement(query);
        database.beginTransaction();
        stmt.bindString(1, color);
        try
        {
            stmt.execute();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
            stmt.close();
        }
    }

    public void updateDone(String book, String chapter, String verse, String done) {
        // The done flag is written on verse 1 of the chapter; the transaction handling matches
        // updateColor.
        String query = "UPDATE Bible SET done = ? WHERE Book =" + book + " and Chapter = " + chapter + " and Verse =1";
        SQLiteStatement stmt = database.compileStatement(query);
        database.beginTransaction();
        stmt.bindString(1, done);
        try
        {
            stmt.execute();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
            stmt.close();
        }

    }

    /**
     * Tries a read-only open: an SQLiteException leaves checkDB null, and a successful probe is
     * closed at once, so the result only says whether the file could be opened.
     */
    public boolean databaseExists() {
        SQLiteDatabase checkDB = null;

        try {

            checkDB = SQLiteDatabase.openDatabase(databasePath + dbName, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            //do nothing - database doesn't exist yet
        }

        if (checkDB != null) {

            checkDB.close();
        }
        return checkDB != null;
    }

    public void openDatabase() {
        // Must follow prepareDatabase so that the file already holds the copied data.
        database = SQLiteDatabase.openDatabase(databasePath + dbName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overwrites the database file with the asset; an IOException is only printed, so the
        // upgrade goes on with whatever bytes were written.
        if (newVersion > oldVersion) {
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
