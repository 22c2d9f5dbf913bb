package com.brivatra.app

import android.content.Context
import java.io.File

/**
 * Text values kept as files in the app's cache folder, one file per key. The system may clear
 * that folder, so a reader gets null for a value it must fetch again.
 */
class AppCache private constructor(private val cacheDir: File) {

    fun put(key: String, value: String) {
        cacheDir.mkdirs()
        fileOf(key).writeText(value)
    }

    /**
     * Returns null when nothing is stored under key.
     */
    operator fun get(key: String): String? {
        val file = fileOf(key)
        return if (file.exists()) file.readText() else null
    }

    fun remove(key: String): Boolean {
        return fileOf(key).delete()
    }

    private fun fileOf(key: String): File {
        return File(cacheDir, key.hashCode().toString())
    }

    companion object {
        private val caches = HashMap<String, AppCache>()

        @Synchronized
        fun getInstance(context: Context): AppCache {
            val dir = File(context.cacheDir, "AppCache")
            var cache = caches[dir.path]
            if (cache == null) {
                cache = AppCache(dir)
                caches[dir.path] = cache
            }
            return cache
        }
    }
}
