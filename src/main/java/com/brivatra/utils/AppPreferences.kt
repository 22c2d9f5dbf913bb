/*
 * Wraps one private SharedPreferences file behind static put and get helpers in the companion
 * object. initialize(Context) must run before any other call, because the lateinit preferences and
 * editor fields are unset until then and reading them throws. Every put goes through the one
 * shared editor and commits synchronously, so the value is on disk when the call returns. Getters
 * read straight from the preferences and return the caller's default when the key is absent.
 */
package com.brivatra.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class AppPreferences private constructor() {
    private val notificationKey = "shared_key_setting_notification"
    private val soundKey = "shared_key_setting_sound"
    private val vibrateKey = "shared_key_setting_vibrate"
    private val speakerKey = "shared_key_setting_speaker"

    private val versionKey = "version"
    private val appPathKey = "app_path"

    private object SingletonHolder {
        val INSTANCE = AppPreferences()
    }

    companion object {
        lateinit var sharedPreferences: SharedPreferences
        lateinit var editor: SharedPreferences.Editor
        val fileName = "hyw.dat"
        var instance: AppPreferences? = null

        @SuppressLint("CommitPrefEdits")
        fun initialize(cxt: Context): AppPreferences? {
            // Only the first call opens the file. Later calls keep that SharedPreferences but
            // still replace the shared editor with a fresh one.
            if (instance == null) {
                instance = SingletonHolder.INSTANCE
                sharedPreferences = cxt.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            }
            editor = sharedPreferences.edit()
            return instance
        }

        //---------------------------用于存取的方法-------------------------------
        fun putString(key: String, value: String) {
            editor.putString(key, value)
            editor.commit()
        }

        fun putBoolean(key: String, value: Boolean) {
            editor.putBoolean(key, value)
            editor.commit()
        }

        fun putFloat(key: String, value: Float) {
            editor.putFloat(key, value)
            editor.commit()
        }

        fun putInt(key: String, value: Int) {
            editor.putInt(key, value)
            editor.commit()
        }

        fun getString(key: String, defaultValue: String): String {
            val string = sharedPreferences.getString(key, defaultValue)
            return string ?: defaultValue
        }

        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            return sharedPreferences.getBoolean(key, defaultValue)
        }

        fun getInt(key: String, defaultValue: Int): Int {
            return sharedPreferences.getInt(key, defaultValue)
        }

        fun getFloat(key: String, defaultValue: Float): Float {
            return sharedPreferences.getFloat(key, defaultValue)
        }

    }
}
