/*
 * Wraps one SharedPreferences instance as a process-wide singleton with typed getters and setters
 * for app settings, such as per-page DIY colours, brightness values, first-run flags and widget
 * names. It also has helpers that save, load and delete JPEG bitmaps in a folder. init must run
 * before getInstance is used, and App.onCreate does that at startup. Every setter calls commit, so
 * each write reaches storage before the call returns.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrefsStore {
    private static PrefsStore instance;
    private static Object lock = new Object();
    SharedPreferences prefs;
    public static boolean initialized = true;
    public static boolean enabled = true;

    public static PrefsStore getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the store; later calls ignore their argument and return the
     * existing instance. The lock ensures that concurrent first calls create only one.
     */
    public static PrefsStore init(SharedPreferences prefs) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PrefsStore();
                instance.setPreferences(prefs);
            }
        }
        return instance;
    }

    private void setPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
        initialize();
    }

    private void initialize() {
        try {
        }
        catch (Exception ex){
        }
    }



    public void setString(String keyName, String value) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putString(keyName,value);
        // commit writes synchronously on the calling thread, unlike apply.
        localEditor.commit();
    }

    public void setInt(String keyName, int value) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putInt(keyName,value);
        localEditor.commit();
    }

    public String getString(String keyName, String defValue) {
        return prefs.getString(keyName,defValue);
    }

    public int getInt(String keyName, int defValue) {
        return prefs.getInt(keyName,defValue);
    }

    public void setIsFirst(String keyName, boolean value) {
        SharedPreferences.Editor localEditor = prefs.edit();
        // Stored under keyName + isFirst, so key help becomes helpisFirst. setIsFirstFlag writes
        // the same key, so the two setters are interchangeable.
        localEditor.putBoolean(keyName+"isFirst",value);
        localEditor.commit();
    }

    public boolean isFirst(String keyName) {
        // An unset flag reads as true, so a key counts as first-time until something stores false.
        return prefs.getBoolean(keyName+"isFirst",true);
    }

    public void setIsFirstFlag(String keyName, boolean value) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putBoolean(keyName+"isFirst",value);
        localEditor.commit();
    }

    public boolean isFirstFlag(String keyName) {
        return prefs.getBoolean(keyName+"isFirst",true);
    }

    public void setRgbDiyColor(int page, int color) {
        SharedPreferences.Editor localEditor = prefs.edit();
        // The key is the prefix plus the page number, so page 3 gives RGB_DIYColor_3. Brightness
        // uses RGB_DIYColor_light3, which cannot clash with it because the page is numeric.
        localEditor.putInt("RGB_DIYColor_" + String.valueOf(page), color);
        localEditor.commit();
    }

    public int getRgbDiyColor(int page, int defValue) {
        return prefs.getInt("RGB_DIYColor_" + String.valueOf(page), defValue);
    }

    public void setRgbDiyLight(int page, float light) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putFloat("RGB_DIYColor_light" + String.valueOf(page), light);
        localEditor.commit();
    }

    public float getRgbDiyLight(int page, float defVal) {
        return prefs.getFloat("RGB_DIYColor_light" + String.valueOf(page), defVal);
    }

    public void setWarmWhiteDiyLight(int page, float light) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putFloat("WarmWhile_DIYColor_" + String.valueOf(page), light);
        localEditor.commit();
    }

    public float getWarmWhiteDiyLight(int page, float defVal) {
        return prefs.getFloat("WarmWhile_DIYColor_" + String.valueOf(page), defVal);
    }



    public void setMacCorrection(int v) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putInt("MacphoneCorrection", v);
        localEditor.commit();
    }

    public int getMacCorrection() {
        // Returns -1 when no value has been stored.
        return prefs.getInt("MacphoneCorrection",-1);
    }

    public void setWidgetName(int id, String name) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putString("widgetName" + id, name);
        localEditor.commit();
    }

    public String getWidgetName(int id) {
        return prefs.getString("widgetName" + id, "");
    }

    public void removeWidgetName(int id) {
        // Removes only the key for this id, so getWidgetName then falls back to an empty string.
        prefs.edit().remove("widgetName" + id).commit();
    }



    public void saveBitmap(String name, Bitmap bitmap, File folder) {
        try {
            if (null == bitmap|| null==folder)return;
            if (!folder.exists())folder.mkdirs();
            File f = new File(folder, name);
            // Any existing file is deleted first, then the bitmap is written as a JPEG at quality
            // 100, whatever extension the name has.
            if (f.exists())f.delete();
            FileOutputStream out = new FileOutputStream(f);
            if (null!=out){
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public Bitmap loadBitmap(String name, File folder) {
        if (null== folder) return null;
        File f = new File(folder, name);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers must handle null.
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    public boolean deleteBitmap(String name, File folder) {
        if (null== folder) return false;
        File f = new File(folder, name);
        // Returns false when the file does not exist or cannot be deleted.
        return f.delete();
    }
}
