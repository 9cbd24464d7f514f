/*
 * Creates and migrates the SQLite database LEDBLEDB at schema version 6. onCreate builds every
 * table through grouped helper methods, and onUpgrade chooses a path from the old version alone,
 * ranging from adding one table to dropping and rebuilding all of them. The helpers must run in a
 * fixed order, because createWidgetTables alters GroupDevice, which createCoreTables creates.
 */
package com.Welrerio.LEDBluetoothV2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LedDatabaseHelper extends SQLiteOpenHelper {
    // 数据库版本号
    private static int DATABASE_VERSION = 6;

    private static String DATABASE_NAME = "LEDBLEDB";

    public LedDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops the nine tables created by the core, timer, widget and scene groups; FMFrequency is
     * not among them.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS CustomMode");
        db.execSQL("DROP TABLE IF EXISTS ModeColorItem");
        db.execSQL("DROP TABLE IF EXISTS GroupInfo");
        db.execSQL("DROP TABLE IF EXISTS GroupDevice");
        db.execSQL("DROP TABLE IF EXISTS CDTimer");
        db.execSQL("DROP TABLE IF EXISTS TimerDetailItem");
        db.execSQL("DROP TABLE IF EXISTS WidgetConfiguration");
        db.execSQL("DROP TABLE IF EXISTS SceneItemInfo");
        db.execSQL("DROP TABLE IF EXISTS SceneDeviceDetailsInfo");
    }

    /**
     * All five of these tables use a TEXT uniID primary key.
     */
    private void createCoreTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CustomMode(uniID TEXT primary key,itemName TEXT,recDate INTEGER,speed INTEGER, runModeType INTEGER);");
        db.execSQL("CREATE TABLE ModeColorItem(uniID TEXT primary key,colorInt INTEGER,masterUniID TEXT,itemNo INTEGER);");
        db.execSQL("CREATE TABLE GroupInfo(uniID TEXT primary key,deviceType INTEGER,groupName TEXT,imageName TEXT,isExpanded INTEGER);");
        db.execSQL("CREATE TABLE GroupDevice(uniID TEXT primary key,deviceType INTEGER,deviceName TEXT,groupUniID TEXT,ledVersionNum INTEGER);");
        db.execSQL("CREATE TABLE CDTimer(uniID TEXT primary key,deviceUniID TEXT,hour INTEGER,minute INTEGER,year INTEGER,month INTEGER,day INTEGER,isTurnNo INTEGER,isEveryDay INTEGER);");
    }

    private void createTimerTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TimerDetailItem(uuID TEXT primary key,enableTimer INTEGER,year INTEGER,month INTEGER,day INTEGER,hour INTEGER,mintue INTEGER,sec INTEGER," +
                "week INTEGER,modeValue INTEGER,value1 INTEGER,value2 INTEGER,value3 INTEGER,value4 INTEGER,powerOn INTEGER,deviceUniID TEXT);");
    }

    /**
     * The ALTER adds a localName column to GroupDevice, so this must run after that table exists.
     */
    private void createWidgetTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE WidgetConfiguration(uniID TEXT primary key,widgetID INTEGER,macAddress TEXT);");
        db.execSQL("ALTER TABLE GroupDevice ADD localName TEXT");
    }

    private void createSceneTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SceneItemInfo(uniID TEXT primary key,sceneName TEXT,craeteDate INTEGER,defaultColor INTEGER);");
        db.execSQL("CREATE TABLE SceneDeviceDetailsInfo(uniID TEXT primary key,sceneUniId TEXT,deviceUniId TEXT," +
                "color INTEGER,warmBrightness INTEGER,coolBrightness INTEGER,colorType INTEGER,pointX REAL,pointY REAL,isEnable INTEGER);");
    }

    /**
     * FMFrequency is keyed by the integer frequency itself rather than by a uniID.
     */
    private void createFmTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE FMFrequency(Frequency INTEGER primary key,RadioStationName TEXT,isEnable INTEGER);");
    }

    /**
     * Runs when the database has no schema yet and builds every version 6 table directly, so no
     * upgrade step is needed afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createCoreTables(db);
        createTimerTables(db);
        createWidgetTables(db);
        createSceneTables(db);
        createFmTables(db);
    }

    /**
     * Only oldVersion picks the path; newVersion is not read. Version 5 adds FMFrequency only; 4
     * and 3 drop the nine tables and rerun onCreate; 2 keeps its core and timer tables and adds
     * the widget, scene and FM tables; 1 keeps its core tables and adds the timer, widget, scene
     * and FM tables; any other value drops everything and rebuilds from the core tables up.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 5:
                // 仅仅添加 fm 数据表
                createFmTables(db);
                break;
            case 4:
            case 3:
                // 删除全部表
                dropAllTables(db);
                // 重建数据表
                onCreate(db);
                break;
            case 2:
                // 继续执行 default 分支
            case 1:
                // 继续执行 default 分支
            default:
                // 其他旧版本：删除并重建核心表
                if (oldVersion != 1 && oldVersion != 2) {
                    dropAllTables(db);
                    createCoreTables(db);
                }
                // 版本 2 已有定时表
                if (oldVersion != 2) {
                    createTimerTables(db);
                }
                // Every version that reaches the default branch gets the localName column, the
                // scene tables and FMFrequency here.
                createWidgetTables(db);
                createSceneTables(db);
                createFmTables(db);
                break;
        }
    }
}
