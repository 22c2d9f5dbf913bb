package com.brivatra.utils

import android.os.Build

/**
 * Tells which ROM the phone runs, for StatusBarHelper's choice of how to darken the status bar
 * icons. It reads the system properties and build fields the ROMs set.
 */
class RomDetector {

    private val miuiVersion = systemProperty("ro.miui.ui.version.name")

    // MIUI 的系统界面
    fun isMiui(): Boolean {
        return miuiVersion.isNotEmpty()
    }

    // 小米出厂的 MIUI 系统
    fun isMiuiBased(): Boolean {
        return isMiui() && Build.MANUFACTURER.equals("Xiaomi", true)
    }

    // 窗口有 MIUI 的状态栏字体标志
    fun isMiuiCompatible(): Boolean {
        return try {
            Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            true
        } catch (e: Exception) {
            false
        }
    }

    // 其他厂商机型上的 MIUI
    fun isMiuiDerived(): Boolean {
        return isMiui() && !Build.MANUFACTURER.equals("Xiaomi", true)
    }

    // 版本号标明 MIUI 的系统
    fun isMiuiLike(): Boolean {
        return Build.DISPLAY.contains("MIUI", true) || Build.FINGERPRINT.contains("miui", true)
    }

    /**
     * Before Android 6 only MIUI and Flyme can darken the icons.
     */
    fun isDarkStatusBarUnsupported(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isMiui() && !Build.DISPLAY.contains("Flyme", true)
    }

    private fun systemProperty(name: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            (clazz.getMethod("get", String::class.java).invoke(null, name) as String?) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
