package com.brivatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database. It holds the logistics companies (LogisticsList) that MainActivity
 * saves once and ChooseLogisticsActivity lists and filters.
 */
class DatabaseHelper(context: Context, version: Int) :
    SQLiteOpenHelper(context, "brivatra.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table if not exists LogisticsList (code text, name text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("drop table if exists LogisticsList")
        onCreate(db)
    }
}
