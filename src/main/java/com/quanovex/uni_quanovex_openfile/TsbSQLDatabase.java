/*
 * Opens or creates a SQLite database under whatever name the caller gives. Creating it adds the
 * plugins table, and the statement's IF NOT EXISTS leaves an existing table as it is.
 */
package com.quanovex.uni_quanovex_openfile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * tbs 数据库 tes_db：plugins 表记录插件的下载、安装、解压路径
 */
public class TsbSQLDatabase extends SQLiteOpenHelper {
    public TsbSQLDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS plugins (downPath TEXT, installPath TEXT, unzipPath TEXT)");
    }

    /**
     * Raising the version runs this empty method, so the schema stays as first created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
