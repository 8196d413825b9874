/*
 * Keeps the stored bulbs and the default router in two SQLite tables of devices.db, and turns
 * their rows into BulbDevice and RouterEntry lists. Each call reads or writes at once through the
 * helper's database, without caching.
 */
package com.jaldevia.wifi.led.bulb.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldevia.wifi.led.bulb.BulbDevice;
import com.jaldevia.wifi.led.bulb.RouterEntry;

import java.util.ArrayList;
import java.util.List;

// The stored bulbs (name, password) and the default router (ssid, password).
public class DeviceDatabase extends SQLiteOpenHelper {

    public DeviceDatabase(Context context) {
        // Schema version 1. onUpgrade does nothing, so the tables come only from onCreate on a
        // fresh database.
        super(context, "devices.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each bulb name is stored at most once.
        db.execSQL("CREATE TABLE devices (name TEXT PRIMARY KEY, password TEXT)");
        // The routers table has no key. Each insertDevice adds a row, and only clearRouters
        // removes rows.
        db.execSQL("CREATE TABLE routers (ssid TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<BulbDevice> getDevices() {
        List<BulbDevice> devices = new ArrayList<BulbDevice>();
        // Rowid order is the order in which bulbs were stored, and it sets MainActivity's
        // selection indices. A re-stored name moves to the end, because REPLACE deletes the old
        // row and inserts one with a new rowid.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, password FROM devices ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            devices.add(new BulbDevice(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return devices;
    }

    public void storeDevice(String name, String password) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("password", password);
        // Storing a name that already exists replaces its password instead of failing.
        getWritableDatabase().insertWithOnConflict("devices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteDevice(String name) {
        getWritableDatabase().delete("devices", "name = ?", new String[]{name});
    }

    // Stores the default router; true when it was stored.
    public boolean insertDevice(String ssid, String password) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("password", password);
        // insert reports an error by returning -1 rather than by throwing.
        return getWritableDatabase().insert("routers", null, values) != -1;
    }

    public List<RouterEntry> getRouters() {
        List<RouterEntry> routers = new ArrayList<RouterEntry>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ssid, password FROM routers", null);
        while (cursor.moveToNext()) {
            routers.add(new RouterEntry(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return routers;
    }

    public void clearRouters() {
        getWritableDatabase().delete("routers", null, null);
    }
}
