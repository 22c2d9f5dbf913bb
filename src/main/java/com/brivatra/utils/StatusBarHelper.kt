/*
 * Turns an activity's status bar icons dark by trying vendor window flags first and then the
 * platform light-status-bar flag. setStatusBarDark picks the first approach that succeeds and
 * stores it in currentMode, and every later call goes straight to applyMode with that stored mode.
 * The MIUI path calls a setExtraFlags method found by reflection. The Flyme path edits a
 * meizuFlags field of the window attributes. The native path rewrites systemUiVisibility through
 * buildSystemUiFlags and addFlagIfSet, so the fullscreen and navigation bits already set are kept.
 * The native path also runs the MIUI path on MIUI, and the Flyme path always runs the native path
 * first.
 */
package com.brivatra.utils

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

class StatusBarHelper {

    private val modeNone = 0
    private val modeMiui = 1
    private val modeFlyme = 2
    private val modeNative = 3
    private val defaultSize = 25f
    private var initialX = -1f
    private var initialY = -1f
    private var lastMode = -1
    /**
     * Holds the approach that last succeeded. While it is modeNone, setStatusBarDark probes each
     * approach again on every call.
     */
    private var currentMode = modeNone

    private fun isLegacyRom(): Boolean {
        val romDetector = RomDetector()
        // True if RomDetector reports MIUI on API 22 or lower, or if any of its four other MIUI
        // checks passes. Only then is the MIUI path tried first.
        return (romDetector.isMiui() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) || romDetector.isMiuiBased() || romDetector.isMiuiCompatible() || romDetector.isMiuiDerived() || romDetector.isMiuiLike()
    }

    fun setStatusBarDark(activity: Activity?): Boolean {
        activity ?: return false
        if (RomDetector().isDarkStatusBarUnsupported()) return false
        if (currentMode != modeNone)
            return applyMode(activity, currentMode)
        // Order matters because the first success wins. MIUI is tried only on legacy ROMs, then
        // Flyme. The native flag is used only on API 23 and up, and it always counts as a success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isLegacyRom() && setMiuiDarkMode(activity.window, true)) {
                currentMode = modeMiui
                return true
            }
            if (setFlymeDarkMode(activity.window, true)) {
                currentMode = modeFlyme
                return true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setNativeDarkMode(activity.window, true)
                currentMode = modeNative
                return true
            }
        }
        return false
    }

    private fun applyMode(activity: Activity, mode: Int): Boolean {
        // Always reapplies dark mode. An unknown mode returns false.
        when (mode) {
            modeMiui -> {
                return setMiuiDarkMode(activity.window, true)
            }
            modeFlyme -> {
                return setFlymeDarkMode(activity.window, true)
            }
            modeNative -> {
                return setNativeDarkMode(activity.window, true)
            }
            else -> {
                return false
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun buildSystemUiFlags(window: Window, flags: Int): Int {
        // Starts from the base flag and ORs in each listed flag only if it is already set on the
        // decor view, so every other bit is cleared. For example, if the visibility holds
        // FULLSCREEN and LIGHT_STATUS_BAR and dark is false, the result is LAYOUT_STABLE |
        // FULLSCREEN, which drops the light bit.
        return addFlagIfSet(window,
                addFlagIfSet(window,
                        addFlagIfSet(window,
                                addFlagIfSet(window,
                                        addFlagIfSet(window,
                                                addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN),
                                                View.SYSTEM_UI_FLAG_FULLSCREEN),
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION),
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY),
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN),
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    fun addFlagIfSet(window: Window, flags: Int, flag: Int): Int {
        // Requires every bit of flag to be present in the current visibility, not just one of
        // them.
        if ((window.decorView.systemUiVisibility and flag) == flag)
            return flags or flag
        return flags
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun setNativeDarkMode(window: Window, dark: Boolean): Boolean {
        // Dark mode sets LIGHT_STATUS_BAR, which gives dark icons. Light mode sets LAYOUT_STABLE
        // and so clears that bit.
        window.decorView.systemUiVisibility = buildSystemUiFlags(window, if (dark) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        if (RomDetector().isMiui())
            setMiuiDarkMode(window, dark)
        return true
    }

    fun setMiuiDarkMode(window: Window?, dark: Boolean): Boolean {
        window ?: return false
        val clazz = window.javaClass
        try {
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            // The static field's value is read at runtime. It is both the value and the mask
            // passed to setExtraFlags below.
            val darkModeFlag = field.getInt(layoutParams)
            val setExtraFlags = clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            if (dark)
                setExtraFlags.invoke(window, darkModeFlag, darkModeFlag)//状态栏黑色字体
             else
                setExtraFlags.invoke(window, 0, darkModeFlag)//清除黑色字体
            return true
        } catch (e: Exception) {
        }
        return false
    }

    fun setFlymeDarkMode(window: Window?, dark: Boolean): Boolean {
        var result = false
        // A null window throws here instead of returning false. The native flags are applied even
        // if the Flyme reflection below fails.
        setNativeDarkMode(window!!, dark)
        try {
            val lp = window.attributes
            val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
            val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
            darkFlag.isAccessible = true
            meizuFlags.isAccessible = true
            // getInt(null) reads a static field, while meizuFlags is read per instance from lp.
            val bit = darkFlag.getInt(null)
            var value = meizuFlags.getInt(lp)
            // Sets or clears only the one bit and keeps the rest. For example, if the flags are 6
            // and the bit is 2, dark gives 6 and light gives 4.
            value = if (dark)
                value or bit
            else
                value and bit.inv()
            meizuFlags.setInt(lp, value)
            // Reassigning the attributes makes the window pick up the edited flags.
            window.attributes = lp
            result = true
        } catch (e: Exception) {
        }
        return result
    }
}
