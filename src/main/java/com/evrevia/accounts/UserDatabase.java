/*
 * Stores saved accounts in a SQLite file, user.db, whose table ships in the app assets instead of
 * being created in onCreate. prepareDatabase copies that asset into the databases folder the first
 * time; afterwards each query method opens the file read-write with openDatabase, runs one
 * statement on the user table and closes it with closeDatabase, so no connection is held between
 * calls. Rows map to UserAccount in the column order Id, name, cookie, username, cover,
 * cookie_noscrip.
 */
package com.evrevia.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evrevia.model.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UserDatabase extends SQLiteOpenHelper {
    private final Context context;
    private SQLiteDatabase database;

    public UserDatabase(Context context) {
        super(context, "user.db", null, 1);
        this.context = context;
    }

    /**
     * getReadableDatabase is called first so the helper creates the databases directory and an
     * empty file, which is closed and then overwritten by the asset copy.
     */
    public void prepareDatabase() throws IOException {

        if (databaseExists()) {
            Log.v("DB Exists", "db exists");
        }

        boolean dbExist = databaseExists();
        if (!dbExist) {
            this.getReadableDatabase();
            try {
                this.close();
                copyDatabaseFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }

    }


    /**
     * Checks only that the file is present, not its contents or schema.
     */
    private boolean databaseExists() {
        boolean checkDB = false;
        try {
            File dbfile = context.getDatabasePath("user.db");
            checkDB = dbfile.exists();

        } catch (SQLiteException e) {

        }
        return checkDB;
    }

    /**
     * Streams the asset in 1 KB chunks until read returns no bytes; any failure is logged and not
     * rethrown.
     */
    private void copyDatabaseFromAssets() throws IOException {
        try {
            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(
                    context.getDatabasePath("user.db"));
            //Open your local db as the input stream
            InputStream myInput = context.getAssets().open("user.db");
            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myInput.close();
            myOutput.flush();
            myOutput.close();

        } catch (Exception e) {
            Log.w("lỗi", e.toString());
        }
    }

    public void deleteDatabaseFile() {
        File dbfile = context.getDatabasePath("user.db");
        if (dbfile.exists()) {
            dbfile.delete();
            System.out.println("delete database file.");
        }
    }

    /**
     * Opens the file directly instead of through the helper, so the helper's version check and
     * onUpgrade do not run here.
     */
    public void openDatabase() throws SQLException {
        database = SQLiteDatabase.openDatabase(context.getDatabasePath("user.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Closes the directly opened handle and then any handle the helper itself holds.
     */
    public void closeDatabase() throws SQLException {
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }

    /**
     * Creates nothing; the user table must already exist in the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Deleting the file makes the next prepareDatabase copy the asset again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion>oldVersion){
            Log.v("Database Upgrade","Database version higher than old.");
            deleteDatabaseFile();
        }
    }

    /**
     * Ids containing the "current_user" placeholder return null without touching the database. If
     * several rows share the id the loop keeps the last one, and a row that fails to map is
     * printed and skipped.
     */
    public UserAccount getUser(String id) {
        UserAccount user = null;
        if(id.contains("current_user"))
            return null;
        openDatabase();
        Cursor cursor = database.query("user", new String[]{"Id", "name", "cookie", "username","cover","cookie_noscrip"}, "Id=?", new String[]{id}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    user=new UserAccount(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return user;
    }

    /**
     * Maps every row of the user table; on an error the rows read so far are still returned.
     */
    public List<UserAccount> getAllUsers() {
        openDatabase();
        List<UserAccount> users = new ArrayList<>();
        try {
            Cursor cursor = database.query("user", new String[]{"Id", "name", "cookie", "username","cover","cookie_noscrip"}, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    users.add(new UserAccount(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5)));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();
        return users;
    }

    /**
     * Removes every row with this id; an unknown id removes nothing.
     */
    public void deleteUser(String id){
        openDatabase();
        database.delete("user","Id=?",new String[]{String.valueOf(id)});
        closeDatabase();
    }

    /**
     * insert always adds a row and never updates an existing one; SQLiteDatabase.insert returns -1
     * on a conflict instead of throwing.
     */
    public void saveUser(UserAccount account){
        openDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("Id",account.getId());
        contentValues.put("name",account.getName());
        contentValues.put("cover",account.getCover());
        contentValues.put("cookie",account.getCookie());
        contentValues.put("cookie_noscrip",account.getCookieNoScript());
        contentValues.put("username",account.getUsername());
        database.insert("user",null,contentValues);
        closeDatabase();
    }

}
