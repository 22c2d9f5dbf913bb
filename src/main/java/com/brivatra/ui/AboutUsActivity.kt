/*
 * Shows the about screen with the app version and description, asks the server for the newest
 * version, and downloads and installs that APK when the user taps the version card. onCreate fills
 * the views and sends the version request. Its reply arrives in onSuccess, which stores
 * versionModel and, when the server version is higher, changes the label that onClick later reads.
 * onClick clears any old APK and posts showDownloadDialog, which starts downloadApk; when the
 * download completes, an install-permission check leads to installApk. versionModel must be set by
 * onSuccess before any download or install path runs, since each dereferences it with !!.
 */
package com.brivatra.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.base.BaseActivity
import com.brivatra.entity.VersionModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.MediaUtils
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_about_us.*
import java.io.File
import java.util.Objects

@SuppressLint("Registered")
class AboutUsActivity(private var layoutId: Int = R.layout.activity_about_us) : BaseActivity(), View.OnClickListener {

    /**
     * Registered on the load view when a request starts, and switched to its success state when
     * request 0 stops.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Server reply: versionNum names the APK file under the cache apk directory, and appUrl is
     * where the file is downloaded from.
     */
    private var versionModel: VersionModel? = null
    private val handler = Handler()
    /**
     * Posted by onClick 100 ms after the tap, not run inline.
     */
    private val showDialogTask: Runnable = Runnable {
        showDownloadDialog()
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so the content starts below it.
        val layoutParams = view_top.layoutParams
        layoutParams.height = getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility = View.VISIBLE

        include_tv_title.text = "关于我们"

        // Prefixes the local version name with "V", so version 1.2.3 shows as "V1.2.3".
        tv1.text = "V${MoneyFormatter.getVersionName(activity)}"
        tv3.text = "星河商城并非传统电商商城，而是采用类CPS联盟运作模式，其定义为：集中供应商和终端用户流量的在线销售渠道平台。采用异业联盟的线上+线下模式的方式。  采用佣金模式，其佣金模式分为两块： 返佣+分佣。返佣的定义为：经过经销商推广从而达成销售业绩的商品，由本商品的供应商提供一定比例的佣金作为“返佣” 支付给经销商。分佣的定义为：经过支付码或推广码锁定的用户作为经销商去推广成交了商品，那么根据平台规则支付一定比例的佣金给推广者。"
        // The reply comes back through onSuccess, onStartLoading and onStopLoading with request
        // code 0.
        checkVersion()
        card1.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.card1 -> {
                // The label keeps the up-to-date text unless onSuccess found a higher server
                // version and replaced it.
                if (tv2.text.toString() == "已是最新版本") {
                    ToastUtils.showToast("已是最新版本")
                } else {
                    // Removes any file an earlier attempt left at the exact path the downloader
                    // will write to, so the install uses a fresh download.
                    MediaUtils.deleteRecursively("${getExternalCacheDir().path}/apk/星河${versionModel!!.versionNum}.apk")
                    handler.postDelayed(showDialogTask, 100)
                }
            }
        }
    }

    private fun checkVersion() {
        // Request code 0 is the code that onSuccess and onStopLoading check for.
        HttpUtils.post(DataManager(activity).getNewVersion(0), this, this, 0)
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        if (requestCode != 0) return
        versionModel = ob.data!! as VersionModel
        val currentVersions = MoneyFormatter.getVersionName(activity).split(".")
        val serverVersions = versionModel!!.versionNum!!.split(".")
        (0 until minOf(currentVersions.size, serverVersions.size)).forEach {
            if (serverVersions[it].toInt() < currentVersions[it].toInt()) {//当前版本超过了服务器数据版本
                return
            } else if (serverVersions[it].toInt() > currentVersions[it].toInt()) {
                // No update is offered if the file name built from versionNum would resolve
                // outside the apk directory.
                if (!isApkPathInApkDir()) return
                // Creates the apk directory so the download path's parent exists before the
                // downloader writes to it.
                getExternalCacheDir().getPath()?.let {
                    val file = File("$it/apk")
                    if (!file.exists()) {
                        file.mkdir()
                    }
                }
                tv2.text = "有新版本，请点击更新"
                tv2.setTextColor(resources.getColor(R.color.textColor0))
                return
            }
        }
    }

    /**
     * Resolves both paths to canonical form, which collapses segments such as "..". It returns
     * true only when the APK file's parent is the apk directory itself.
     */
    private fun isApkPathInApkDir(): Boolean {
        val dir = File("${getExternalCacheDir().path}/apk").canonicalFile
        val file = File("${getExternalCacheDir().path}/apk/星河${versionModel!!.versionNum}.apk").canonicalFile
        return file.parentFile == dir
    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        // Replaces the layout's load view with the loading state and gives it a white background.
        loadService = LoadSir.getDefault().register(load)
        loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        // Only request 0 dismisses the loading state, which reveals the content again.
        if (requestCode == 0 && loadService != null) loadService!!.showSuccess()
    }

    override fun onCodeError(message: String, code: Int, detailcode: Int) {
        super.onCodeError(message, code, detailcode)
        // Shows the server message as a toast for every error code except 100020.
        if (code != 100020) ToastUtils.showToast(message)
    }

    private fun showDownloadDialog() {
        val dialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_progress)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(false)
                .setCancelable2(false)
                .create()
        dialog.show()
        // Both views come from the pop_progress layout, and the download listener updates them as
        // bytes arrive.
        val progress = dialog.findView<ProgressBar>(R.id.loadimg)
        val tv = dialog.findView<TextView>(R.id.pop_tv)
        downloadApk(progress!!, tv!!, dialog)
    }

    private fun downloadApk(progress: ProgressBar, tv: TextView, dialog: CustomDialog) {
        // Initializes the downloader with the application context before creating the task. The
        // target path matches the one onClick cleared and completed reads.
        FileDownloader.setup(activity.applicationContext)
        FileDownloader.getImpl().create(versionModel!!.appUrl)
                .setPath("${getExternalCacheDir().path}/apk/星河${versionModel!!.versionNum}.apk")
                .setListener(object : FileDownloadListener() {

                    override fun warn(task: BaseDownloadTask?) {
                        Log.i("sssssss", "onDownloadSuccess:   warn ")
                    }

                    override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        Log.i("sssssss", "onDownloadSuccess:   pending ")
                    }

                    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        // An unknown or zero total size skips the update, which also avoids
                        // dividing by zero.
                        if (totalBytes <= 0) return
                        // Percentage truncated to an integer: 512 of 2048 bytes gives 25, and 2047
                        // of 2048 gives 99 rather than 100.
                        val s = (soFarBytes * 100.0 / totalBytes).toInt()
                        Log.i("xxxxxxx", "onProgress:  $s")
                        progress.progress = s
                        tv.text = "星河下载进度$s%"
                    }

                    override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        Log.i("sssssss", "onDownloadSuccess:   paused ")
                    }

                    override fun error(task: BaseDownloadTask?, e: Throwable?) {
                        // The dialog cannot be cancelled by the user, so each outcome must dismiss
                        // it: error here, and completed below.
                        dialog.dismissSafely()
                        ToastUtils.showToast("下载失败，请前往应用宝下载最新版本")
                    }

                    override fun completed(task: BaseDownloadTask?) {
                        dialog.dismissSafely()
                        Log.i("sssssss", "onDownloadSuccess:   完成 ")
                        val file = File("${getExternalCacheDir().path}/apk/星河${versionModel!!.versionNum}.apk")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android O, installing another package needs the user's
                            // allowance for unknown sources. Without it, the permission is
                            // requested first, and a refusal opens the settings screen.
                            if (!packageManager.canRequestPackageInstalls()) {
                                RxPermissions(activity)
                                        .request(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                                        .subscribe(object : Observer<Boolean> {
                                            override fun onSubscribe(d: Disposable) {

                                            }

                                            override fun onNext(aBoolean: Boolean) {
                                                if (aBoolean) {// 用户已经同意该权限
                                                    installApk(file)
                                                } else {//拒绝权限
                                                    if (shouldShowRequestPermissionRationale(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                                                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                                        // Request code 10030 makes onActivityResult try the
                                                        // install again when the settings screen returns.
                                                        startActivityForResult(intent, 10030)
                                                    } else {
                                                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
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
                }).start()

    }

    /**
     * Hands the downloaded APK to the system package installer through an ACTION_VIEW intent with
     * the package-archive MIME type.
     */
    fun installApk(file: File) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        //判读版本是否在7.0以上
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //providerStr  与 AndroidManifest.xml中provider的authorities一致
            val providerStr = "com.brivatra.fileprovider"
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            FileProvider.getUriForFile(activity, providerStr, file)
        } else {
            Uri.fromFile(file)
        }
        // On N and later, the read-URI grant lets the installer open the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Request code 10020 makes onActivityResult show the prompt asking the user to install the
        // new version.
        activity.startActivityForResult(intent, 10020)
    }

    /**
     * Both codes start flows from this screen: 10020 returns from the installer, and 10030 returns
     * from the unknown-sources settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10020) {
            ToastUtils.showToast("请安装新版本")
        } else if (requestCode == 10030) {
            // Rebuilds the same download path and tries the install again whatever resultCode the
            // settings screen returned.
            val file = File("${getExternalCacheDir().path}/apk/星河${versionModel!!.versionNum}.apk")
            installApk(file)
        }
    }

}
