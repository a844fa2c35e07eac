/*
 * Supplies the UIText and ReaderCmd tables by copying the bundled "uitext.db" asset into the app's
 * database path and querying it through one static handle. createDataBase copies the asset when
 * the file is missing or its stored version differs from DATABASE_VERSION. openDataBase then opens
 * the static handle and stamps that version, so later starts keep the copy, and both query methods
 * need that handle. onCreate and onUpgrade do nothing, so tables and rows come only from the
 * asset.
 */
package com.melmetor.ezutility;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataBaseHelperClass extends SQLiteOpenHelper {
    public class commandPair
    {
        String cmdName;
        String cmd;

        commandPair(String _commandName, String _cmd)
        {
            this.cmdName = _commandName;
            this.cmd = _cmd;
        }
    }
    /**
     * Raising this value makes checkDataBase see a mismatch on the next start, so the asset is
     * copied again over the old file.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "uitext";
    final static String TABLE_Name = "tableName";
    final static String TAG2 = "sqlite";
    /**
     * Static, so every instance shares the handle opened by the latest openDataBase and closed by
     * close.
     */
    static SQLiteDatabase sqliteDataBase;
    public Context context;
    /**
     * Set only when createDataBase finishes without throwing; AllConfig.initdb opens the database
     * only when it is true.
     */
    public boolean inited = false;

    public DataBaseHelperClass(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * getWritableDatabase runs before copying, so the database directory and file exist for the
     * FileOutputStream. A failed copy throws before inited is set.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            this.getWritableDatabase();
            inited = true;
        } else {
            try {
                // When the file is missing, this creates an empty one through the empty onCreate,
                // and the copy then overwrites it.
                this.getWritableDatabase();
            } catch (Exception e) {
                Log.d(TAG2, e.toString());
            }
            copyDataBase();
            inited = true;
        }
    }

    /**
     * True only when the file opens read-write and its stored version equals DATABASE_VERSION. An
     * open failure is swallowed and reported as false, and each handle that opens is closed before
     * returning.
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        String dbPath = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        try {
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {

        }

        if (checkDB != null) {

            int version = checkDB.getVersion();

            if (version != DATABASE_VERSION) {
                Log.d(TAG2, "CREATE version=" + version + " to " + DATABASE_VERSION);
                checkDB.close();
                return false;
            } else {
                Log.d(TAG2, "REMAIN version=" + version);
                checkDB.close();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Overwrites the database file with the asset. On an IOException it is logged, the file
     * (stamped by getWritableDatabase) is deleted so that the next start copies again, and the
     * exception is rethrown.
     */
    private void copyDataBase() throws IOException {
        String outFileName = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        try (InputStream myInput = context.getAssets().open("uitext.db");
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (IOException e) {
            Log.d(TAG2, "db copy error\n" + e.toString());
            context.deleteDatabase(DATABASE_NAME);
            throw e;
        }
    }

    public void openDataBase() throws SQLException {
        String outFileName = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        // Whatever version the copied asset carries is replaced here, so the next checkDataBase
        // finds a match and keeps the file.
        sqliteDataBase = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
        sqliteDataBase.setVersion(DATABASE_VERSION);
    }

    @Override
    public synchronized void close() {
        if (sqliteDataBase != null) {
            sqliteDataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    // Returns the value of the last UIText row matching the code, or null.
    public String getUserNameFromDB(String code) {
        String userName = null;
        String query = "select value From UIText WHERE code=?";
        // Needs openDataBase first, since sqliteDataBase is read directly. The code is bound to
        // the placeholder, and String.valueOf turns a null code into the text "null".
        Cursor cursor = sqliteDataBase.rawQuery(query, new String[]{String.valueOf(code)});
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        userName = cursor.getString(0);
                        while (cursor.moveToNext()) {
                            userName = cursor.getString(0);
                        }
                    }
                }
            }
        }catch (Exception e) {
            Log.d(TAG2, "Database Error " + e);
        } finally {
            if (cursor != null) cursor.close(); // Dont forget to close your cursor
        }
        return userName;
    }
    /**
     * Each ReaderCmd row becomes "col0?col1", so "MSA01" and "02,0~3" give "MSA01?02,0~3", and a
     * NULL column becomes the text "null". An empty table gives an empty list, and an error while
     * reading rows gives null, which initRange checks.
     */
    public ArrayList<String> getAllCommands() {
        ArrayList<String> allcommands = new ArrayList<String>();
        String query = String.format("select * From ReaderCmd");
        Cursor cursor = sqliteDataBase.rawQuery(query,null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        String code = "" + cursor.getString(0);
                        String range="";
                        range = "" + cursor.getString(1);
                        String cmd = code + "?" + range;
                        allcommands.add(cmd);
                        while (cursor.moveToNext()) {
                            code = "" + cursor.getString(0);
                            range = "" + cursor.getString(1);
                            cmd = code + "?" + range;
                            allcommands.add(cmd);
                        }
                    }
                }
            }
        }catch (Exception e) {
            Log.d(TAG2, "Database Error " + e);
            return null;
        } finally {
            if (cursor != null) cursor.close(); // Dont forget to close your cursor
        }
        return allcommands;
    }

}
