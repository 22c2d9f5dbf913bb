/*
 * Runs a four-tab screen whose fragments share one container: the selected fragment is shown and
 * the others are hidden, and the tab labels and icons are restyled to match. On creation it sends
 * up to three HTTP posts, and onSuccess tells their replies apart by request code. Code 0 writes
 * logistics rows into a local table, code 1 compares version numbers and may offer an update, and
 * code 2 caches the area list. Accepting an update downloads an APK to a versioned path under the
 * external cache, shows its progress in a dialog, and then starts the package installer. A second
 * back press within two seconds exits the app.
 */
package com.brivatra.ui

import io.reactivex.Observer
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.FileProvider
import android.support.v7.widget.CardView
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.app.DatabaseHelper
import com.brivatra.base.BaseActivity
import com.brivatra.entity.LogisticsListModel
import com.brivatra.entity.VersionModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.fragment.HomeFragment
import com.brivatra.ui.fragment.MainFragment
import com.brivatra.ui.fragment.ShoppingCartFragment
import com.brivatra.ui.fragment.SortFragment
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.MediaUtils
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import java.io.File
import java.util.Objects

/**
 * The layout id comes in through the constructor and defaults to the main layout; getLayoutId
 * hands it to BaseActivity.
 */
class MainActivity(private var layoutRes: Int = R.layout.activity_main) : BaseActivity(), View.OnClickListener {

    // Fragment 管理
    private lateinit var mFragmentManage: FragmentManager
    /**
     * A new transaction is begun for every tab switch and stored here, because setFragmentVisible
     * adds its show and hide calls to whatever transaction this field holds.
     */
    private lateinit var mFragmentTransaction: FragmentTransaction
    /**
     * The order in this list must match the order of tvList, imgList and both icon arrays, because
     * selectIndex indexes all of them.
     */
    private lateinit var mFragments: ArrayList<Fragment>
    /**
     * Holds 0 to 3; onClick sets it, and showSelectedFragment reads it.
     */
    private var selectIndex = 0

    // 底部导航视图
    private lateinit var tvList: Array<TextView>

    /**
     * Parallel to tvList, one icon view per tab.
     */
    private lateinit var imgList: Array<ImageView>

    /**
     * Unselected icon resources, indexed like imgList.
     */
    private lateinit var tabIcons: Array<Int>

    /**
     * Selected icon resources; updateTabStyle uses only the entry at the selected index.
     */
    private lateinit var selectedTabIcons: Array<Int>

    // 退出
    private var isExit = false

    /**
     * Set by the code-0 reply and read only inside that branch.
     */
    private var logisticsResult: JsonResult<List<LogisticsListModel>>? = null
    /**
     * Set by the code-1 reply; the update, download and install code reads its versionNum, isForce
     * and appUrl with !!, so those paths assume this reply has arrived.
     */
    private var versionModel: VersionModel? = null

    /**
     * Shared handler so the delayed download start runs on this activity's thread.
     */
    private val handler = Handler()
    /**
     * Posted 100 ms after the update dialog is dismissed, so the progress dialog opens after the
     * update dialog closes.
     */
    private val downloadRunnable = Runnable { showDownloadDialog() }

    override fun getLayoutId(): Int {
        return layoutRes
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer view to the status bar height so content starts below the bar.
        val layoutParams = findViewById<View>(R.id.view_top).layoutParams
        layoutParams.height = getStatusBarHeight()
        findViewById<View>(R.id.view_top).layoutParams = layoutParams

        findViewById<View>(R.id.view_top).visibility = View.VISIBLE

        // Tab views in left-to-right order; index i here matches index i in mFragments.
        tvList = arrayOf(
                findViewById(R.id.tv1),
                findViewById(R.id.tv2),
                findViewById(R.id.tv3),
                findViewById(R.id.tv4)
        )
        imgList = arrayOf(
                findViewById(R.id.img1),
                findViewById(R.id.img2),
                findViewById(R.id.img3),
                findViewById(R.id.img4)
        )
        tabIcons = arrayOf(
                R.mipmap.tab_icon_shouye_nor,
                R.mipmap.tab_icon_fenlei_nor,
                R.mipmap.tab_icon_gwc_nor,
                R.mipmap.tab_icon_wode_nor
        )
        selectedTabIcons = arrayOf(
                R.mipmap.tab_icon_shouye_selected,
                R.mipmap.tab_icon_fenlei_selected,
                R.mipmap.tab_icon_gwc_selected,
                R.mipmap.tab_icon_wode_selected
        )

        // Starts with the raised card elevation that tabs 0, 1 and 3 also set when clicked.
        findViewById<CardView>(R.id.card).cardElevation = 60f
        // 初始化 Fragments
        initFragments()
        // 检查新版本
        requestVersion()

        // 获取物流信息
        if (!AppPreferences.getBoolean(PrefKeys.logisticsSavedKey(), false)) {
            // The saved flag becomes true only after every row is inserted, so a failed or
            // empty-flag run asks again on the next creation.
            requestLogisticsList()
        }

        if (!AppPreferences.getBoolean(PrefKeys.areaSavedKey(), false) || mCache.get(PrefKeys.areaListKey()) == null) {
            // Asks again when either the saved flag is false or the cache entry is gone, because
            // the flag alone does not prove the cached list still exists.
            requestAreaList()
        }

        // 点击事件
        findViewById<LinearLayout>(R.id.ll1).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll2).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll3).setOnClickListener(this)
        // All four tab containers share this activity's onClick, which branches on the view id.
        findViewById<LinearLayout>(R.id.ll4).setOnClickListener(this)

        // 检查权限
        RxPermissions(activity)
               .request(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
               )
               .subscribe(PermissionResultObserver())

    }
    /**
     * Exposes the load4 view so other code can reach it.
     */
    fun getLoad():View{

        return findViewById(R.id.load4)
    }
    override fun onResume() {
        super.onResume()
        // Both preferences default to -1, so the prompt appears only when both keys were stored as
        // 0.
        if (AppPreferences.getInt(PrefKeys.pwdPromptKey(), -1) == 0 && AppPreferences.getInt(PrefKeys.loginPswSetKey(), -1) == 0) {
            showSetPasswordDialog()
            // Writing 1 right after showing the dialog stops the prompt from coming back on later
            // resumes.
            AppPreferences.putInt(PrefKeys.pwdPromptKey(), 1)
        }
    }

    override fun onClick(view: View?) {
        // The view is force-unwrapped; each branch sets the index, shows the fragment, and sets
        // the top spacer and system bar colour for that tab.
        when (view!!.id) {
            R.id.ll1 -> {
                findViewById<CardView>(R.id.card).cardElevation = 60f
                selectIndex = 0
                showSelectedFragment()
                findViewById<View>(R.id.view_top).visibility = View.VISIBLE
                setSystemBar(R.color.textColor5)

            }
            R.id.ll2 -> {
                findViewById<CardView>(R.id.card).cardElevation = 60f
                selectIndex = 1
                showSelectedFragment()
                findViewById<View>(R.id.view_top).visibility = View.VISIBLE
                setSystemBar(R.color.textColor5)
            }
            // The third tab opens only for a logged-in user; otherwise LoginActivity starts and
            // the current tab and styles stay unchanged.
            R.id.ll3 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(), false)) {
                selectIndex = 2
                showSelectedFragment()
                findViewById<View>(R.id.view_top).visibility = View.VISIBLE
                setSystemBar(R.color.textColor5)
            } else {
                showActivity(activity, LoginActivity().javaClass)
            }
            R.id.ll4 -> {
                findViewById<CardView>(R.id.card).cardElevation = 60f
                selectIndex = 3
                showSelectedFragment()
                // The fourth tab hides the status-bar spacer and sets a transparent bar, unlike
                // tabs 0 to 2.
                findViewById<View>(R.id.view_top).visibility = View.GONE
                setSystemBar(R.color.colorTransparent)
            }
            else -> {
            }
        }
    }

    /**
     * Public so that code outside this class can change the bottom card elevation.
     */
    fun setCard(elevation:Float){

        findViewById<CardView>(R.id.card).cardElevation = elevation


    }

    /**
     * Only the first fragment is added at start; the other three are added lazily the first time
     * their tab is chosen.
     */
    private fun initFragments() {
        mFragments = ArrayList()
        mFragments.add(HomeFragment())
        mFragments.add(SortFragment())
        mFragments.add(ShoppingCartFragment())
        mFragments.add(MainFragment())
        mFragmentManage = supportFragmentManager
        mFragmentTransaction = mFragmentManage.beginTransaction()
        mFragmentTransaction.add(R.id.frame, mFragments[0])
        mFragmentTransaction.commit()
    }

    /**
     * A fragment that is already added is reused; one that is not yet added is added to the same
     * frame. The single commit at the end applies the add, show and hide steps together.
     */
    private fun showSelectedFragment() {
        mFragmentTransaction = mFragmentManage.beginTransaction()
        val fragment = mFragments[selectIndex]
        mFragments[selectIndex].onPause()

        if (fragment.isAdded) {
            fragment.onResume()
        } else {
            mFragmentTransaction.add(R.id.frame, fragment)
        }
        // This must run after beginTransaction above, because it writes into the
        // mFragmentTransaction field; with an old, committed transaction the show and hide calls
        // would not apply.
        setFragmentVisible(selectIndex)
        mFragmentTransaction.commit()
    }

    /**
     * Shows only the fragment at the selected index and hides the rest. For example, with selected
     * 2, fragments 0, 1 and 3 are hidden.
     */
    private fun setFragmentVisible(selected: Int) {
        for (i in mFragments.indices) {
            val fragment = mFragments[i]
            if (selected == i) {
                mFragmentTransaction.show(fragment)
            } else {
                mFragmentTransaction.hide(fragment)
            }
        }
        updateTabStyle(selected)
    }

    /**
     * First resets every tab to the plain colour and unselected icon, then highlights the selected
     * one. The reset makes sure the previously selected tab is cleared.
     */
    private fun updateTabStyle(selected: Int) {
        for (i in tvList.indices) {
            tvList[i].setTextColor(resources.getColor(R.color.textColor0))
            imgList[i].setImageResource(tabIcons[i])
        }
        tvList[selected].setTextColor(resources.getColor(R.color.colorMain))
        imgList[selected].setImageResource(selectedTabIcons[selected])
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The first back press shows a prompt and arms isExit for 2000 ms. A second press within
        // that window exits through AppManager. Returning true stops the default back handling in
        // both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                isExit = true
                ToastUtils.showExitPrompt(activity)
                Handler().postDelayed({ isExit = false }, 2000)
            } else {
                AppManager.getInstance().exitApp(activity)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Reuses the cancel-order layout and fills in its three text views. The second button only
     * dismisses the dialog, and the third opens ForgetPwdActivity with type 2.
     */
    private fun showSetPasswordDialog() {
        val dialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_cancel_order)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        dialog.show()
        dialog.findView<TextView>(R.id.pop_tv1)!!.text = "请设置登录密码"
        dialog.findView<TextView>(R.id.pop_tv2)!!.text = "稍后"
        dialog.findView<TextView>(R.id.pop_tv3)!!.text = "立即前往"
        dialog.findView<TextView>(R.id.pop_tv2)!!.setOnClickListener(DismissClickListener(dialog))
        dialog.findView<TextView>(R.id.pop_tv3)!!.setOnClickListener {
            dialog.dismissSafely()
            val bundle = Bundle()
            bundle.putInt("type", 2)
            showActivity(activity, ForgetPwdActivity().javaClass, bundle)
        }
    }

    private fun requestLogisticsList() {
        val dm = DataManager(activity)
        // The final argument is the request code that onSuccess uses to route the reply. Here it
        // is 0, for logistics.
        HttpUtils.post(dm.getGetOrder_LogisticsList(), this, this, 0)
    }

    private fun requestVersion() {
        val dm = DataManager(activity)
        // Request code 1 means the version reply.
        HttpUtils.post(dm.getNewVersion(0), this, this, 1)
    }

    private fun requestAreaList() {
        val dm = DataManager(activity)
        // Request code 2 means the area-list reply.
        HttpUtils.post(dm.getAreaList(2), this, this, 2)
    }

    /**
     * Each request code selects one branch: 0 means logistics, 1 means version and 2 means area
     * list. The super call runs before any of them.
     */
    override fun onSuccess(ob: JsonResult<Objects>, i: Int) {
        super.onSuccess(ob, i)
        when {
            i == 0 -> {
                @Suppress("UNCHECKED_CAST")
                logisticsResult = ob as JsonResult<List<LogisticsListModel>>
                val dbHelper = DatabaseHelper(activity, 1)
                val db = dbHelper.writableDatabase
                if (db.isOpen) {
                    try {
                        // All inserts share one transaction. Any exception, including a null data
                        // list, skips setTransactionSuccessful, so endTransaction discards the
                        // inserts and the saved flag stays false.
                        db.beginTransaction()
                        for (j in logisticsResult!!.data!!.indices) {
                            val bind = arrayOf(logisticsResult!!.data!![j].code.toString(),
                                    logisticsResult!!.data!![j].name.toString())
                            db.execSQL("insert into LogisticsList (code, name) values(?, ?)", bind)
                        }
                        db.setTransactionSuccessful()
                        // The flag is set only once the whole loop has finished without an error.
                        AppPreferences.putBoolean(PrefKeys.logisticsSavedKey(), true )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // The transaction must end before close is called; finally makes sure it
                        // ends whether or not the inserts fail.
                        db.endTransaction()
                    }
                    db.close()
                    dbHelper.close()
                }
            }
            i == 1 -> {
                // Kept in a field because the update dialog, the download and onActivityResult all
                // read it later.
                versionModel =  ob.data!! as VersionModel
                val nowVersion = MoneyFormatter.getVersionName(activity)
                val now = nowVersion.split(".")
                val changeVersion = versionModel!!.versionNum!!.split(".")
                // Compares the versions segment by segment. For example, with installed 1.2.3 and
                // server 1.3.0, segment 0 is equal and segment 1 has 3 > 2, so the update dialog
                // is offered. With server 1.2 the compared segments are all equal, so nothing
                // happens. Only as many segments as the shorter version has are checked.
                for (j in 0 until minOf(now.size, changeVersion.size)) {
                    if (changeVersion[j].toInt() < now[j].toInt()) {
                        // An older server segment ends the check with no dialog.
                        return
                    } else if (changeVersion[j].toInt() > now[j].toInt()) {
                        // If the canonical APK path would not sit directly in the apk directory,
                        // no update is offered.
                        if (!isApkFileInApkDir()) {
                            return
                        }
                        val dir = externalCacheDir.path
                        if (dir != null) {
                            // Creates the apk directory if needed, because the download path is
                            // inside it.
                            val createFile = File(dir + "/apk")
                            if (!createFile.exists()){
                                createFile.mkdir()
                            }
                        }
                        showUpdateDialog()
                        return
                    }
                }

            }
            i == 2 -> {
                //保存地区列表到本地
                AppPreferences.putBoolean(PrefKeys.areaSavedKey(), true )
                // The old entry is removed before the string form of the new data is stored.
                mCache.remove(PrefKeys.areaListKey())
                mCache.put(PrefKeys.areaListKey(), ob.data.toString())
            }
        }

    }

    /**
     * Resolves both paths to canonical form and checks that the versioned APK file's parent is the
     * apk directory. If versionNum holds path segments that move the file elsewhere, the parents
     * differ and the result is false.
     */
    private fun isApkFileInApkDir(): Boolean {
        val apkDir = File(externalCacheDir.path + "/apk").canonicalFile
        val apkFile = File(externalCacheDir.path + "/apk/买卖呦" + versionModel!!.versionNum + ".apk").canonicalFile
        return apkFile.parentFile == apkDir
    }

    private fun showUpdateDialog() {
        val updateDialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_cancel_order)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(false)
                .setCancelable2(false)
                .create()
        updateDialog.show()
        updateDialog.findView<TextView>(R.id.pop_tv1)!!.text = "发现新版本，是否更新？"
        // When isForce is 0, the left button reads as an exit and closes the whole app. For any
        // other value it only dismisses the dialog.
        if (versionModel!!.isForce == 0) {
            updateDialog.findView<TextView>(R.id.pop_tv2)!!.text = "退出程序"
        } else {
            updateDialog.findView<TextView>(R.id.pop_tv2)!!.text = "否"
        }
        updateDialog.findView<TextView>(R.id.pop_tv3)!!.text = "是"
        updateDialog.findView<TextView>(R.id.pop_tv2)!!.setOnClickListener {
            updateDialog.dismissSafely()
            if (versionModel!!.isForce == 0) {
                AppManager.getInstance().exitApp(activity)
            }
        }
        updateDialog.findView<TextView>(R.id.pop_tv3)!!.setOnClickListener {
            updateDialog.dismissSafely()
            // Deletes any earlier file at the same versioned path before the download writes
            // there.
            MediaUtils.deleteRecursively(externalCacheDir.path + "/apk/买卖呦" + versionModel!!.versionNum + ".apk")
            handler.postDelayed(downloadRunnable, 100)
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled and gives its bar and label to
     * startDownload, which updates them and dismisses the dialog.
     */
    private fun showDownloadDialog() {
        val pgsDialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_progress)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(false)
                .setCancelable2(false)
                .create()
        pgsDialog.show()
        // Both views are force-unwrapped, so pop_progress must contain loadimg and pop_tv.
        val loadimg = pgsDialog.findView<ProgressBar>(R.id.loadimg)
        val poptv = pgsDialog.findView<TextView>(R.id.pop_tv)
        startDownload(loadimg!!, poptv!!, pgsDialog)
    }

    private fun startDownload(progressBar: ProgressBar, textView: TextView, dialog: CustomDialog) {

        // The downloader is set up with the application context before create is called.
        FileDownloader.setup(activity.applicationContext)
        // Downloads appUrl to the same versioned path that the deletion, the completed handler and
        // onActivityResult all build.
        FileDownloader.getImpl().create(versionModel!!.appUrl)
                .setPath(externalCacheDir.path + "/apk/买卖呦" + versionModel!!.versionNum + ".apk")
                .setListener(object : FileDownloadListener() {
                    override fun completed(task: BaseDownloadTask?){
                        dialog.dismissSafely()
                        Log.i("sssssss", "onDownloadSuccess:   完成 ")
                        var apkPath: String = externalCacheDir.path + "/apk/买卖呦" + versionModel!!.versionNum + ".apk"
                        val file = File(apkPath)
                        // From API 26, the app must be allowed to request package installs. If
                        // that permission is missing, it is requested first; if it is denied, the
                        // unknown-sources settings screen opens with request code 10030, and
                        // onActivityResult then retries the install.
                        if (Build.VERSION.SDK_INT >= 26) {
                            //Android 8之后兼容更新
                            if (!packageManager.canRequestPackageInstalls()) {
                                RxPermissions(activity)
                                        .request("android.permission.REQUEST_INSTALL_PACKAGES")
                                        .subscribe(
                                                object : Observer<Any> {
                                                    override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

                                                    override fun onNext(response: Any) {
                                                        handlePermissionResult(response as Boolean)
                                                    }

                                                    fun handlePermissionResult(response: Boolean) {
                                                        if (response) {

                                                            // Install starts only when the permission request
                                                            // reports true.
                                                            installApk(file)

                                                        } else {
                                                            if (shouldShowRequestPermissionRationale(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                                                                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                                                startActivityForResult(intent, 10030)
                                                            } else {
                                                                val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                                                startActivityForResult(intent, 10030)
                                                            }
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {

                                                    }

                                                    override fun onComplete() {

                                                    }
                                                })

                            } else {
                                installApk(file)


                            }
                        } else {
                            installApk(file)
                        }
                    }
                    override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        Log.i("sssssss", "onDownloadSuccess:   pending ")
                    }

                    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        // Skips updates while the total size is unknown or zero, which also avoids
                        // dividing by zero.
                        if (totalBytes <= 0) return
                        // Multiplying by 100.00 makes the arithmetic Double, so large byte counts
                        // do not overflow Int. For example, 512 of 2048 bytes gives 25.
                        val i:Int= (soFarBytes * 100.00 / totalBytes).toInt()
                        Log.i("xxxxxxx", "onProgress:  " + i)
                        progressBar.progress = i
                        textView.text = "买卖呦下载进度" + i + "%"
                    }


                    override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        Log.i("sssssss", "onDownloadSuccess:   paused ")
                    }

                    // On failure the progress dialog is closed and a toast is shown; no retry is
                    // made.
                    override fun error(task: BaseDownloadTask?, e: Throwable?) {
                        dialog.dismissSafely()
                        ToastUtils.showToast("下载失败，请前往应用宝下载最新版本")
                    }

                    override fun warn(task: BaseDownloadTask?) {
                        Log.i("sssssss", "onDownloadSuccess:   warn ")
                    }
                })
                .start()
    }

    /**
     * Opens the system installer for the file with the package-archive MIME type and request code
     * 10020.
     */
    fun installApk(file:File){
        var uri: Uri

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // From API 24, a FileProvider content URI with a read grant is used, and the authority
        // must match the provider declared in the manifest. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity,
                    "com.brivatra.fileprovider",
                    file)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        } else {
            uri = Uri.fromFile(file)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        activity.startActivityForResult(intent, 10020)
    }


    /**
     * 10020 is the return from the installer and shows a reminder toast. 10030 is the return from
     * the unknown-sources settings screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 10020) {

            ToastUtils.showToast("请安装新版本")
        } else if (requestCode == 10030) {
            // Retries the install from the versioned path whatever resultCode the settings screen
            // returns.
            var apkPath: String = externalCacheDir.path + "/apk/买卖呦" + versionModel!!.versionNum + ".apk"
            val file = File(apkPath)
            installApk(file)

        }
    }
}
