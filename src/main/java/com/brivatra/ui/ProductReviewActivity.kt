/*
 * Lets a user rate a product with one to five stars, write text and attach photos, or, when
 * started with type 1, shows a result screen with two navigation cards. Publishing without photos
 * posts the review at once as request 1; with photos it first fetches an upload token as request
 * 0. That reply builds the Qiniu configuration and decodes a photo, PhotoUploadTask compresses it
 * into the external cache off the main thread and uploads it, and the completion handler chains
 * the next photo until the last one posts the review with the collected URLs. photoIndex, photo,
 * photoFileName, token, config and uploadedUrls carry state between these callbacks.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.adapter.GridAdapter
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.entity.QiNiuModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.http.RetrofitHelper
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.GlideImageLoader
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MediaUtils
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import kotlinx.android.synthetic.main.activity_product_review.*

import java.io.File
import java.util.Objects

import org.json.JSONObject

@SuppressLint("Registered")
class ProductReviewActivity(private var layoutResId: Int = R.layout.activity_product_review) : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return layoutResId
    }

    /**
     * Loading page over the load view, null until onStartLoading registers it.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Position in photoUris of the photo being compressed and uploaded; the completion handler
     * advances it and onCodeError resets it to 0.
     */
    private var photoIndex = 0

    /**
     * Built when the token arrives, before the first PhotoUploadTask starts; uploadFile reads it,
     * so no upload may run earlier.
     */
    private lateinit var config: Configuration
    /**
     * 读取的图片
     */
    private var photo: Bitmap? = null

    /**
     * 选择的照片uri集合
     */
    private val photoUris = arrayListOf<Uri>()

    /**
     * 上传成功返回的URL拼接
     */
    private var uploadedUrls: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val linearLayoutParams = view_top.layoutParams
        linearLayoutParams.height = getStatusBarHeight()
        view_top.layoutParams = linearLayoutParams
        view_top.visibility = View.VISIBLE

        include_tv_title.text = "商品评价"

        include_tv_right.text = "发布"

        include_img_back.setOnClickListener(this)
        include_tv_right.setOnClickListener(this)
        card01.setOnClickListener(this)
        card02.setOnClickListener(this)
        et.setOnKeyListener(EnterKeyListener)


        // Type 1 is the result mode this activity relaunches itself into after a successful
        // submit: rating area and publish button hidden, bottom cards shown; any other type loads
        // the product picture from the img extra.
        when (intent.getIntExtra("type", 0)) {
            1 -> {
                ll_top.visibility = View.GONE
                ll_bottom.visibility = View.VISIBLE
                include_tv_right.visibility = View.GONE
            }
            else -> {
                val imgUrl = intent.getStringExtra("img")
                ImageLoader.loadImage(activity, imgUrl, img)
            }
        }
        // Each star tap stores its index as the rating and repaints the row: children up to it
        // take their filled image from starImages, later ones the blank one, so tapping the third
        // (starIndex 2) fills stars 0 to 2 and blanks 3 and 4.
        for (starIndex in 0 until ll.childCount) {
            findViewById<LinearLayout>(R.id.ll).getChildAt(starIndex).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    star = starIndex
                    for (index in 0 until ll.childCount) {
                        if (index <= starIndex) {
                            (findViewById<LinearLayout>(R.id.ll).getChildAt(index) as ImageView).setImageResource(starImages[index])
                        } else {
                            (findViewById<LinearLayout>(R.id.ll).getChildAt(index) as ImageView).setImageResource(R.mipmap.image_fbpj_baixing)

                        }
                    }
                }

            })
        }

        val layoutManager = StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL)
        recycler.layoutManager = layoutManager
        // The adapter draws from photoUris, so every add or removal here is followed by
        // notifyDataSetChanged.
        adapter = GridAdapter(activity, 5, photoUris)
        recycler.adapter = adapter
        adapter.setOnItemClickListener(object : GridAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Opens the picker for only the remaining slots, e.g. with two photos chosen it
                // allows three more; picks return through onActivityResult under request code
                // 1000.
                Matisse.from(activity)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .capture(true)
                        .maxSelectable(5 - photoUris.size)
                        .captureStrategy(CaptureStrategy(true, "com.brivatra.fileprovider"))
                        .imageEngine(GlideImageLoader())
                        .forResult(1000)
            }

            override fun onItemDelete(position: Int) {
                photoUris.removeAt(position)
                adapter.notifyDataSetChanged()
            }
        })


    }

    /**
     * Filled star image for each star position, index 0 being the first star.
     */
    private val starImages = arrayOf(R.mipmap.image_fbpj_yixing,
            R.mipmap.image_fbpj_erxing,
            R.mipmap.image_fbpj_sanxing,
            R.mipmap.image_fbpj_sixing,
            R.mipmap.image_fbpj_wuxing)

    /**
     * 点击星星
     */
    private var star: Int = 4
    /**
     * 上传的Token
     */
    private var token: String = ""
    private lateinit var adapter: GridAdapter


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the picker launched with 1000 adds photos; cancelling
        // leaves the list unchanged.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            photoUris.addAll(Matisse.obtainResult(data))
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 图片名称
     */
    private var photoFileName: String = ""
    /**
     * In result mode the order details screen is closed too before the top is finished; returning
     * true keeps the default back handling from also running.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only closes screens through AppManager; other keys get the default handling.
            if (intent.getIntExtra("type", 0) == 1) {
                AppManager.getInstance().finishActivityOfClass(OrderDetailsActivity().javaClass)
            }
            AppManager.getInstance().finishTop()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Result-mode cards: card01 closes the order details screen and this one, card02
            // closes everything except MainActivity.
            R.id.card01 -> {
                AppManager.getInstance().finishActivityOfClass(OrderDetailsActivity().javaClass)
                AppManager.getInstance().finishTop()
            }
            R.id.card02 -> {
                AppManager.getInstance().finishAllExcept(MainActivity().javaClass)

            }
            R.id.include_img_back -> {
                if (intent.getIntExtra("type", 0) == 1) {
                    AppManager.getInstance().finishActivityOfClass(OrderDetailsActivity().javaClass)
                }
                AppManager.getInstance().finishTop()

            }
            R.id.include_tv_right -> {
                // Without photos the review is posted straight away with empty uploadedUrls; with
                // photos the token request starts the upload chain, which posts the review itself
                // after the last photo.
                if (photoUris.size == 0) {
                    //提交评价
                    submitReview()
                } else {
                    requestUploadToken()
                }
            }
        }
    }

    /**
     * 请求token
     */
    private fun requestUploadToken() {
        HttpUtils.post(DataManager(activity).getToken(), this, this, 0)
    }

    /**
     * 提交评价
     */
    private fun submitReview() {
        // Sends the text, the orderId and productId extras (0 when absent), star + 1 so the stored
        // index 0 to 4 becomes a 1 to 5 rating, and the comma-joined URLs, under request code 1.
        HttpUtils.post(DataManager(activity)
                .getGoods_Assess(et.text.toString(), intent.getIntExtra("orderId", 0),
                        intent.getIntExtra("productId", 0), star + 1, uploadedUrls), this@ProductReviewActivity, this, 1)
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        when (requestCode) {
            0 -> {
                token = ob.data.toString()

                // Ten seconds to connect and sixty for a response; HTTPS is used only when the
                // app.server system property is unset.
                config = Configuration.Builder()
                        .connectTimeout(10) // 链接超时
                        .responseTimeout(60) // 服务器响应超时
                        .zone(RetrofitHelper.uploadZone()) // 设置七牛云机房，app.server 指定的服务器接收上传
                        .useHttps(System.getProperty("app.server") == null)
                        .build()
                // Decodes the photo at photoIndex; this bitmap and the millisecond-timestamp name
                // are what the task saves and uses as the upload key.
                photo = contentResolver.openInputStream(photoUris[photoIndex]).use { BitmapFactory.decodeStream(it) }
                photoFileName = "${System.currentTimeMillis()}.jpg"
                PhotoUploadTask().execute()
            }
            // Once the review is stored, this screen is replaced by a new instance of itself in
            // result mode.
            1 -> {
                val bundle = Bundle()
                bundle.putInt("type", 1)
                showActivity(activity, ProductReviewActivity().javaClass, bundle)
                AppManager.getInstance().finishTop()
            }
        }
    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        // The loading page goes up only for the request that opens a publish, so the final submit
        // after the uploads registers no second one.
        if (photoUris.size == 0 && requestCode == 1) {
            loadService = LoadSir.getDefault().register(load)
        } else if (photoUris.size != 0 && requestCode == 0) {
            loadService = LoadSir.getDefault().register(load)

        }

    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        // Only the submit or an error hides the loading page, so it stays up through the token
        // request and every upload.
        if (requestCode == 1) {
            loadService?.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // Clears collected URLs and starts again from the first photo, so a retry uploads every
        // photo and resends none from the failed attempt. The loading page comes down too.
        uploadedUrls = ""
        photoIndex = 0
        loadService?.showSuccess()
        ToastUtils.showToast(message)
    }

    /**
     * A new instance runs for every photo, since an AsyncTask executes once: the file is saved on
     * a worker thread, then the upload starts from the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class PhotoUploadTask : AsyncTask<String, Void, File>() {
        override fun doInBackground(vararg params: String?): File {
            return saveBitmapToCache(*params)
        }

        override fun onPostExecute(result: File) {
            uploadFile(result)
        }

        /**
         * 保存文件得到路径
         */
        private fun saveBitmapToCache(vararg params: String?): File {
            /**
             *   ***  compress    压缩图片
             *   ****saveToFile    保存图片
             */
            val file = externalCacheDir
            var path: String = file.path
            if (path != null) {
                path += "/image"
                val cacheFile = File(path)
                if (!cacheFile.exists()) {
                    cacheFile.mkdir()
                }
            }
            // The bitmap in photo, set before execute, is compressed and written to <external
            // cache>/image/<photoFileName>, and that file is returned for upload.
            return MoneyFormatter
                    .saveToFile(MoneyFormatter.compress(photo!!)!!, path + "/" + photoFileName)
        }

        /**
         * 上传文件到七牛
         */
        private fun uploadFile(result: File) {
            super.onPostExecute(result)
            val uploadManager = UploadManager(config)
            Log.i("ccccc", "uploadPhoto:    $photoFileName")
            // Stores the file under photoFileName as its key with the fetched token; complete
            // receives that key in s.
            uploadManager.put(result, photoFileName, token, object : UpCompletionHandler {
                override fun complete(s: String?, info: ResponseInfo?, obj: JSONObject?) {

                    if (info!!.isOK) {
                        Log.i("qiniu", "成功")
                        val model = Gson().fromJson(obj.toString(), QiNiuModel::class.java)
                        // More photos remain while the index is below the last position: the URL
                        // gets a trailing comma, the cached file is deleted and the next photo
                        // repeats the cycle. For three photos, indices 0 and 1 take commas and
                        // index 2 ends the string before the review is posted.
                        if (photoUris.size - 1 > photoIndex) {
                            uploadedUrls += "${AppPreferences.getString(PrefKeys.qiniuDomainKey(), "")}/$s,"
                            photoIndex += 1
                            MediaUtils.deleteRecursively(externalCacheDir.path + "/image/" + photoFileName)
                            photo = contentResolver.openInputStream(photoUris[photoIndex]).use { BitmapFactory.decodeStream(it) }
                            photoFileName = "${System.currentTimeMillis()}.jpg"
                            PhotoUploadTask().execute()
                        } else {
                            uploadedUrls += "${AppPreferences.getString(PrefKeys.qiniuDomainKey(), "")}/$s"
                            submitReview()
                            Log.i("qiniu", uploadedUrls)
                        }
                    } else {
                        // A failed upload hides the loading page and stops the chain at this
                        // photo, asking the user to publish again.
                        loadService!!.showSuccess()
                        ToastUtils.showToast("上传失败,请重试")
                        Log.i("qiniu", "Upload Fail   上传失败")
                    }
                    Log.i("qiniu", "$s,\r\n $info,\r\n $obj")
                }
            }, null)

        }
    }
}
