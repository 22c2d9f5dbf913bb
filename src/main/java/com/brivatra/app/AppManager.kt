/*
 * Keeps one shared stack of open activities and finishes them one at a time, by class, all except
 * one class, or all at once before killing the process. The stack is created by the first push, so
 * every other method throws NullPointerException if it is called before any push.
 */
package com.brivatra.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack

class AppManager {
    private var activities: Stack<Activity>? = null

    /**
     * 添加Activity到容器中
     *
     * @param aty
     */
    fun push(aty: Activity) {
        if (activities == null) {
            activities = Stack()
        }
        activities!!.add(aty)
    }

    /**
     * 从容器中移除Activity，返回它是否还在容器中
     */
    fun removeActivity(aty: Activity): Boolean {
        // Returns true when the activity was in the stack and one copy of it was removed, and
        // false otherwise.
        return activities!!.remove(aty)
    }

    // 栈中是否有与act同类的Activity
    fun hasActivity(act: Activity): Boolean {
        val size = activities!!.size
        for (i in 0 until size) {
            // Only an exact class match counts; a subclass of act's class does not.
            if (activities!![i].javaClass == act.javaClass) {
                return true
            }
        }
        return false
    }

    /**
     * 结束栈顶Activity
     */
    fun finishTop() {
        finishActivity(activities!!.lastElement())
    }

    /**
     * 结束指定的Activity
     */
    fun finishActivity(activity: Activity?) {
        if (activity != null) {
            activities!!.remove(activity)
            activity.finish()
        }
    }

    /**
     * 结束指定类名的Activity
     */
    fun finishActivityOfClass(cls: Class<*>) {
        var index = -1
        val size = activities!!.size
        for (i in 0 until size) {
            if (activities!![i].javaClass == cls) {
                // There is no break, so the last match, nearest the top, wins. With no match,
                // index stays -1, getOrNull gives null and nothing is finished.
                index = i
            }
        }
        finishActivity(activities!!.getOrNull(index))
    }

    /**
     * 结束除了指定activity以外所有的activity
     *
     * @param exclude
     */
    fun finishAllExcept(exclude: Class<*>) {
        var i = -1
        val size = activities!!.size
        for (i1 in 0 until size) {
            // i tracks the live index: finishing removes the element and shifts the later ones
            // down, so i steps back to read the same slot again. For [A, B, C] excluding B, A is
            // finished, leaving [B, C] with i back at -1; B is kept at 0 and C is finished at 1.
            i++
            if (activities!![i].javaClass != exclude) {
                finishActivity(activities!![i])
                i--
            }
        }
    }

    /**
     * 结束所有Activity
     */
    private fun finishAll() {
        val size = activities!!.size
        for (i in 0 until size) {
            if (activities!![i] != null) {
                activities!![i].finish()
            }
        }
        // The stack is cleared only after the loop, so indices stay stable while the activities
        // are finished.
        activities!!.clear()
    }

    /**
     * 退出应用程序
     */
    @SuppressLint("MissingPermission")
    fun exitApp(context: Context) {
        finishAll()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.killBackgroundProcesses(context.packageName)
        System.exit(0)
    }

    companion object {
        private var instance: AppManager? = null
        fun getInstance(): AppManager {
            if (instance == null) {
                // Double-checked locking on the class object, so first calls made at the same time
                // create a single instance.
                synchronized(AppManager::class) {
                    if (instance == null) {
                        instance =
                            AppManager()
                    }
                }
            }
            return instance!!
        }
    }
}
