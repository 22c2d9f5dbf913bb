/*
 * Lets the user file a refund for one order item, or, when the "type" extra is not 0, a refund
 * that also needs a logistics company and a tracking number. onCreate fills in the item summary,
 * sets up a five-column grid for up to five picked photos and requests the refund reasons. The
 * header submit button is wired only once those reasons arrive. On submit with no photos, the
 * apply request goes out at once; otherwise a token is fetched and PhotoUploadTask compresses and
 * uploads the photos one at a time, the last upload triggering the apply request. Replies are
 * routed by method code: 0 is reasons, 1 is token, 2 is apply.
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
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.adapter.GridAdapter
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.entity.OrderDetailsModel
import com.brivatra.entity.QiNiuModel
import com.brivatra.entity.RequesReFundModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.http.RetrofitHelper
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.GlideImageLoader
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MediaUtils
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import java.io.File
import java.util.Objects

/**
 * The layout id defaults to the refund screen layout and is handed back through getLayoutId.
 */
@SuppressLint("Registered")
class RequestRefundActivity constructor(@LayoutRes private val layoutId: Int = R.layout.activity_request_refund) : BaseActivity(), View.OnClickListener {
    /**
     * Copied from the "type" extra: 0 hides the logistics block (ll2) and submits through
     * submitRefund; any other value requires a logistics company and tracking number and submits
     * through submitRefundWithImage.
     */
    private var type: Int = 0
    private lateinit var adapter: GridAdapter
    /**
     * Overlay on the "load" view, used only while the reason list (method code 0) is loading or
     * has failed.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Overlay on the "load2" view, kept up from the token request through every upload until the
     * apply request finishes.
     */
    private var loadService2: LoadService<*>? = null
    /**
     * Index into imageUris of the photo being uploaded; it is reset to 0 when a non-reason request
     * fails, so a retry starts at the first photo.
     */
    private var uploadIndex: Int = 0

    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * Item taken from the "model" extra; most handlers use it with !!, so they assume the extra
     * was supplied.
     */
    private var orderItem: OrderDetailsModel.OrderItemsBean? = null
    /**
     * Built when the token arrives and reused by every UploadManager in the upload chain.
     */
    private var uploadConfig: Configuration? = null
    /**
     * Decoded photo for the current upload step. It is set on the main thread before each
     * PhotoUploadTask starts and read by that task in the background, so only one task may run at
     * a time.
     */
    private var bitmap: Bitmap? = null
    private val imageUris = ArrayList<Uri>()
    /**
     * Uploaded URLs joined with commas, with no trailing comma after the last one; it is sent as
     * is in the apply request, and stays empty when there are no photos.
     */
    private var imageUrls = ""
    private var token = ""
    /**
     * Timestamp-based name, used both as the cache file name and as the upload key, so it must not
     * change between compressing and uploading.
     */
    private var imageName = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stretches the top spacer view to the status-bar height.
        val params1 = findViewById<View>(R.id.view_top).layoutParams
        params1.height = getStatusBarHeight()
        findViewById<View>(R.id.view_top).layoutParams = params1
        findViewById<View>(R.id.view_top).visibility = View.VISIBLE
        type = intent.getIntExtra("type", 0)
        if (intent.getSerializableExtra("model") != null) {
            orderItem = intent.getSerializableExtra("model") as OrderDetailsModel.OrderItemsBean
            findViewById<TextView>(R.id.tv1).text = intent.getStringExtra("shopName")
            ImageLoader.loadImage(activity, orderItem!!.productImg!!.split(",")[0], findViewById(R.id.img))
            findViewById<TextView>(R.id.tv2).text = orderItem!!.productName
            if (orderItem!!.type == 0) {
                // Prices are divided by 100 before display; with type 0 the result is shown with a
                // yuan sign, otherwise it is truncated to an integer with the suffix string.
                findViewById<TextView>(R.id.tv3).text = "¥" + orderItem!!.unitPrice / 100
            } else {
                findViewById<TextView>(R.id.tv3).text = (orderItem!!.unitPrice / 100).toInt().toString() + "熊掌"
            }
            findViewById<TextView>(R.id.tv4).text = "X" + orderItem!!.quantity
            // Hides rl2 only when both auditStatus and status are 0, the same pair of checks that
            // lets onClick open the product page.
            if (orderItem!!.auditStatus == 0) {
                if (orderItem!!.status == 0) {
                    findViewById<RelativeLayout>(R.id.rl2).visibility = View.GONE
                }
            }
            if (orderItem!!.type == 1) {
                findViewById<LinearLayout>(R.id.ll_je).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv6).text = "¥" + orderItem!!.paymentFee / 100
            }
            // paymentXbFee is a Float; for example, 250f shows as "2" because 2.5 is truncated by
            // toInt, and a value of 0f hides the row.
            if (orderItem!!.paymentXbFee == 0f) {
                findViewById<LinearLayout>(R.id.ll_xz).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tv7).text = (orderItem!!.paymentXbFee / 100).toInt().toString() + "熊掌"


        }
        if (type == 0) {
            findViewById<LinearLayout>(R.id.ll2).visibility = View.GONE
            findViewById<TextView>(R.id.include_tv_title).text = "申请退款"
        } else {
            findViewById<TextView>(R.id.include_tv_title).text = "申请退款退货"
        }
        // Five columns, with the same 5 passed to the adapter.
        val manager = StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = manager
        adapter = GridAdapter(activity, 5, imageUris)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter.setOnItemClickListener(object : GridAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Requests at most the remaining slots, so picked photos never exceed five in
                // total; for example, with 3 already chosen, only 2 more can be picked. Results
                // arrive in onActivityResult under request code 1000.
                Matisse.from(activity)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .capture(true)
                        .maxSelectable(5 - imageUris.size)
                        .captureStrategy(CaptureStrategy(true, "com.brivatra.fileprovider"))
                        .imageEngine(GlideImageLoader())//图片加载方式
                        .forResult(1000)//请求码，onActivityResult时作为唯一标识
            }

            override fun onItemDelete(position: Int) {
                // The adapter was given imageUris itself, so removing from the list and notifying
                // is enough to refresh the grid.
                imageUris.removeAt(position)
                adapter.notifyDataSetChanged()
            }
        })
        // The header submit listener is attached only in the code-0 success branch, so the reason
        // list must have loaded before any submit can reach refundReasons.
        loadRefundReasons()
        findViewById<LinearLayout>(R.id.ll1).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_sp).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl).setOnClickListener(this)
        findViewById<TextView>(R.id.tv8).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_sp -> {
                // The product page opens only when auditStatus and status are both 0; any other
                // state ignores the tap.
                if (orderItem!!.auditStatus != 0) {
                    return
                }
                if (orderItem!!.status == 0) {
                    val bundle = Bundle()
                    bundle.putInt("type",orderItem!!.type)
                    bundle.putInt("id", orderItem!!.productId)
                    showActivity(activity, ProductDetailsActivity().javaClass, bundle)
                }
            }
            R.id.include_tv_right -> {
                if (type == 0) {
                    // A selectedReason of -1 means no reason has been chosen yet, and
                    // refundReasons cannot be indexed with it.
                    if (selectedReason == -1) {
                        ToastUtils.showToast("请选择退款原因")
                    } else {
                        if (imageUris.size == 0) {
                            submitRefund()
                        } else {
                            requestToken()
                        }
                    }
                } else {
                    // Logistics mode needs a reason, a non-empty company label (tv8) and a
                    // non-empty tracking number (et3).
                    if (selectedReason == -1 || findViewById<TextView>(R.id.tv8).text.isEmpty() || findViewById<EditText>(R.id.et3).text.isEmpty()) {
                        ToastUtils.showToast("请选择退款原因、物流公司填写物流单号")
                    } else {
                        // With no photos, the apply request is sent directly with an empty
                        // imageUrls; with photos, requestToken starts the upload chain.
                        if (imageUris.size == 0) {
                            submitRefundWithImage()
                        } else {
                            requestToken()
                        }
                    }
                }
            }
            R.id.rl -> {
                showReasonPopup()
            }
            R.id.ll1 -> {
                val bundle = Bundle()
                bundle.putInt("producerId", intent.getIntExtra("producerId", 0))
                showActivity(activity, StoreDetailsActivity().javaClass, bundle)



            }
            R.id.tv8 -> {
                // The picker is expected to reply with result code 10016, carrying "name" and
                // "code" extras.
                startActivityForResult(Intent(activity, ChooseLogisticsActivity().javaClass), 10015)
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // New picks are appended to the photos already chosen, not swapped in for them.
            imageUris.addAll(Matisse.obtainResult(data))
            adapter.notifyDataSetChanged()
        }
        if (requestCode == 10015 && resultCode == 10016) {
            // The company name is shown in tv8 and its code is kept in the tag, which
            // submitRefundWithImage later reads back.
            findViewById<TextView>(R.id.tv8).text = data!!.getStringExtra("name")
            findViewById<TextView>(R.id.tv8).tag = data.getStringExtra("code")
        }
    }

    private var selectedReason = -1

    private fun loadRefundReasons() {
        // Every request passes this activity as the callback along with a method code, which is
        // how onSuccess and the loading hooks tell the replies apart.
        HttpUtils.post(DataManager(activity).getGetOrder_RefundReasonList(), this, this, 0)
    }

    private val refundReasons = ArrayList<RequesReFundModel>()
    private fun requestToken() {
        HttpUtils.post(DataManager(activity).getToken(), this, this, 1)
    }

    private fun submitRefund() {
        // Sends the item id, the joined photo URLs, the chosen reason's id, the type and the free
        // text in et1.
        HttpUtils.post(DataManager(activity).getOrder_RefundApply(orderItem!!.id,imageUrls,refundReasons[selectedReason].id, type,findViewById<EditText>(R.id.et1).text.toString()), this, this, 2)
    }

    private fun submitRefundWithImage() {
        // Same as submitRefund, plus the company code from the tv8 tag, the company name and the
        // tracking number.
        HttpUtils.post(DataManager(activity).getOrder_RefundApply(orderItem!!.id,imageUrls,refundReasons[selectedReason].id, type,findViewById<EditText>(R.id.et1).text.toString(),findViewById<TextView>(R.id.tv8).tag.toString(),findViewById<TextView>(R.id.tv8).text.toString(),findViewById<EditText>(R.id.et3).text.toString()), this, this, 2)
    }

    override fun onSuccess(ob: JsonResult<Objects>, methodCode: Int) {
        super.onSuccess(ob, methodCode)
        when (methodCode) {
            0 -> {
                // The reason list is appended, so if it loaded twice the reasons would be repeated
                // in the popup.
                refundReasons.addAll((ob.data!! as Collection<RequesReFundModel>))
                findViewById<TextView>(R.id.include_tv_right).text = "提交"
                findViewById<TextView>(R.id.include_tv_right).setOnClickListener(this)
            }
            1 -> {
                // The token is kept for every upload in this chain.
                token = ob.data.toString()
                uploadConfig = Configuration.Builder()
                        .connectTimeout(10)           // 链接超时
                        .responseTimeout(60)          // 服务器响应超时
                        .zone(RetrofitHelper.uploadZone())        // 设置区域，app.server 指定的服务器接收上传
                        .useHttps(System.getProperty("app.server") == null)
                        .build()
                // The first photo is decoded on the main thread; the background task only
                // compresses and writes it.
                bitmap = contentResolver.openInputStream(imageUris[uploadIndex]).use { BitmapFactory.decodeStream(it) }
                imageName = "${System.currentTimeMillis()}.jpg"
                PhotoUploadTask().execute()
            }
            2 ->{
                ToastUtils.showToast("退款申请成功")
                // Back to OrderDetailsActivity, which lies right below this screen.
                AppManager.getInstance().finishTop()
            }
        }
    }


    override fun onStartLoading(methodCode: Int) {
        super.onStartLoading(methodCode)
        if (methodCode == 0) {
            loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
            loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
        }
        // The upload overlay is registered once per submission: at the token step when there are
        // photos, or at the apply step when there are none.
        if (methodCode == 1 && imageUris.size != 0 || methodCode == 2 && imageUris.size == 0) {
            loadService2 = LoadSir.getDefault().register(findViewById<View>(R.id.load2))
        }

    }

    override fun onStopLoading(methodCode: Int) {
        super.onStopLoading(methodCode)
        if (methodCode == 0) {
            if (loadService != null)
                loadService?.showSuccess()
        }
        // Codes 0 and 1 never hide the upload overlay here, so it stays through the token step and
        // the uploads until the apply request (code 2) stops.
        if (methodCode != 0 && methodCode != 1) {
            if (loadService2 != null)
                loadService2?.showSuccess()
        }
    }


    override fun onCodeError(message: String, code: Int, methodCode: Int) {
        super.onCodeError(message, code, methodCode)
        if (methodCode == 0) {
            // If the failure comes before onStartLoading registered the overlay, it is registered
            // here so the retry view can be shown.
            if (loadService == null)
                loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    loadService!!.showSuccess()
                    // The retry hides the error view and asks for the reasons again.
                    loadRefundReasons()
                }
            })
        }
        if (methodCode != 0) {
            if (loadService2 != null){
                // Clears any partially built URL list so a later submit uploads every photo again
                // from index 0.
                imageUrls = ""
                uploadIndex = 0
                loadService2?.showSuccess()
                ToastUtils.showToast(message)
            }
        }
    }

    /**
     * Each run handles one photo: compression happens in the background, and the upload starts
     * from onPostExecute on the main thread. The next run is started only from the upload
     * completion handler.
     */
    private inner class PhotoUploadTask : AsyncTask<String, Void, File>() {
        override fun doInBackground(vararg params: String): File {
            return compressImage(*params)
        }

        override fun onPostExecute(file: File) {
            uploadFile(file)
        }

        private fun compressImage(vararg params: String): File {
            // Ensures the image subfolder exists, then writes the compressed bitmap to
            // cache/image/imageName.
            val cachePath = externalCacheDir.path
            if (cachePath != null) {
                val folder = File(cachePath + "/image")
                if (!folder.exists()) {
                    folder.mkdir()
                }
            }
            return MoneyFormatter.saveToFile(MoneyFormatter.compress(bitmap!!)!!, cachePath + "/image/" + imageName)
        }

        private fun uploadFile(file: File) {
            super.onPostExecute(file)
            val uploadManager = UploadManager(uploadConfig)
            Log.i("ccccc", "uploadPhoto:    " + imageName)
            // Uploads under the key imageName; the completion handler decides whether to chain
            // another photo or submit.
            uploadManager.put(file, imageName, token, UpCompletionHandler { key, info, response ->
                if (info.isOK) {
                    Log.i("qiniu", "成功")
                    val model = Gson().fromJson<QiNiuModel>(response.toString(), QiNiuModel::class.java)
                    // With 3 photos, indexes 0 and 1 add "domain/key," and start the next upload,
                    // while index 2 takes the else branch, adds "domain/key" without a comma and
                    // submits.
                    if (imageUris.size - 1 > uploadIndex) {
                        imageUrls = imageUrls + AppPreferences.getString(PrefKeys.qiniuDomainKey(), "") + "/" + key + ","
                        uploadIndex++
                        MediaUtils.deleteRecursively(externalCacheDir.path + "/image/" + imageName)
                        bitmap = contentResolver.openInputStream(imageUris[uploadIndex]).use { BitmapFactory.decodeStream(it) }
                        imageName = "${System.currentTimeMillis()}.jpg"
                        PhotoUploadTask().execute()
                    } else {
                        imageUrls = imageUrls + AppPreferences.getString(PrefKeys.qiniuDomainKey(), "") + "/" + key
                        MediaUtils.deleteRecursively(externalCacheDir.path + "/image/" + imageName)
                        Log.i("qiniu", imageUrls)
                        if (type == 0) {
                            submitRefund()
                        } else {
                            submitRefundWithImage()
                        }
                    }
                } else {
                    // On an upload failure the overlay is hidden, but imageUrls and uploadIndex
                    // keep their values.
                    loadService2!!.showSuccess()
                    ToastUtils.showToast("上传失败,请重试")
                    Log.i("qiniu", "Upload Fail   上传失败")
                }
                Log.i("qiniu", "$key,\r\n $info,\r\n $response")
            }, null)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showReasonPopup() {

        val dialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_request_refund)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.BOTTOM)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        dialog.show()
        val linearLayout = dialog.findView<LinearLayout>(R.id.pop_ll)
        // One row is inflated per reason, and the row at selectedReason starts with its check mark
        // shown.
        for (i in 0 until refundReasons.size) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_pop_request_refund, null)
            val itemText = view.findViewById<TextView>(R.id.item_tv)
            val itemImg = view.findViewById<ImageView>(R.id.item_img)
            itemText.text = refundReasons[i].content
            imageViews.add(itemImg)
            if (i == selectedReason) {
                itemImg.visibility = View.VISIBLE
            }
            // clickable row of the reason item
            view.findViewById<RelativeLayout>(2131165346)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears every check mark gathered in imageViews, then shows this row's mark
                    // and stores the row index as the selection.
                    for (i in 0 until imageViews.size) {
                        imageViews[i].visibility = View.GONE
                    }
                    itemImg.visibility = View.VISIBLE
                    selectedReason = i
                }
            })
            linearLayout!!.addView(view)
        }

        // Closing the popup copies the chosen reason text into tv5; with no choice made, tv5 keeps
        // its text.
        dialog.findView<TextView>(R.id.pop_del)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismissSafely()
                if (selectedReason != -1) {
                    findViewById<TextView>(R.id.tv5).text = refundReasons[selectedReason].content
                }
            }
        })
    }

    /**
     * Check-mark views from the popup rows, which the row click handler walks to clear the marks.
     */
    private val imageViews = ArrayList<ImageView>()
}
