/*
 * Lets the user fill in a shipping address and save it as a new one or, when the "model" extra
 * carries an existing address, as an edit of that address's id. The region comes from a
 * three-level picker dialog, fed by the area list cached under PrefKeys.areaListKey() or, when
 * nothing is cached, fetched with request code 0. The chosen province, city and county codes and
 * names wait in fields until saving. Saving first checks that name, region and street are filled
 * and that the phone passes MoneyFormatter.isValidPhone. It then posts request code 1 and closes
 * the top screen on success.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.adapter.SelectAddressAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.entity.AreaListModel
import com.brivatra.entity.ShippingAddressModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_add_shipping_address.*
import java.util.Objects

/**
 * 添加收货地址；带 model 打开时编辑该地址
 */
@SuppressLint("Registered")
class AddShippingAddressActivity(private val layoutId: Int = R.layout.activity_add_shipping_address) : BaseActivity(), View.OnClickListener {
    /**
     * A new LoadService is registered over the view load at each request start; stop and error
     * both return it to the content.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Non-null only when editing: its fields prefill the form and its id picks the address that
     * saveAddress changes.
     */
    private var model: ShippingAddressModel.RecordsBean? = null
    /**
     * Null until the cache or request 0 supplies it; once set, later taps on the area reuse it,
     * along with the isSelect flags left from the last pick.
     */
    private var areaList: ArrayList<AreaListModel>? = null
    // 选中的省、市、区县
    private var provinceCode = ""
    private var provinceName = ""
    private var cityCode = ""
    private var cityName = ""
    private var countryCode = ""
    private var countryName = ""

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stretches the top spacer to the status bar height so the title bar sits below it.
        val params = view_top.layoutParams
        params.height = getStatusBarHeight()
        view_top.layoutParams = params
        view_top.visibility = View.VISIBLE
        include_tv_title.text = "添加收货地址"
        include_tv_right.text = "保存"
        include_tv_right.setOnClickListener(this)
        tv_area.setOnClickListener(this)

        // A missing extra gives null, so the screen stays in add mode with empty fields and no
        // region.
        model = intent.getSerializableExtra("model") as ShippingAddressModel.RecordsBean?
        if (model != null) {
            include_tv_title.text = "编辑收货地址"
            et_name.setText(model!!.receiverName)
            et_phone.setText(model!!.receiverPhone)
            et_address.setText(model!!.receiverAddress)
            // Null parts become empty strings, so a stored address without codes posts empty
            // values rather than null.
            provinceCode = model!!.provinceCode ?: ""
            provinceName = model!!.provinceName ?: ""
            cityCode = model!!.cityCode ?: ""
            cityName = model!!.cityName ?: ""
            countryCode = model!!.countryCode ?: ""
            countryName = model!!.countryName ?: ""
            // The save check reads this text, so an edited address whose three names are all empty
            // is rejected until a region is picked again.
            tv_area.text = provinceName + cityName + countryName
            sw_default.isChecked = model!!.isDefault == 1
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_area -> {
                // 首页保存的地区列表，没有时再请求
                if (areaList == null && mCache[PrefKeys.areaListKey()] != null) {
                    areaList = Gson().fromJson(mCache[PrefKeys.areaListKey()], object : TypeToken<ArrayList<AreaListModel>>() {}.type)
                }
                if (areaList == null) {
                    // Request code 0 routes the reply to the area branch of onSuccess.
                    HttpUtils.post(DataManager(activity).getAreaList(2), this, this, 0)
                } else {
                    showAreaDialog()
                }
            }
            // An empty region is judged by tv_area's text, not by the code fields.
            R.id.include_tv_right -> if (et_name.text.toString() == "" || tv_area.text.toString() == "" || et_address.text.toString() == "") {
                ToastUtils.showToast("请填写完整的收货信息")
            } else if (!MoneyFormatter.isValidPhone(et_phone.text.toString())) {
                ToastUtils.showToast("请输入正确的手机号")
            } else {
                saveAddress()
            }
        }
    }

    private fun saveAddress() {
        val dataManager = DataManager(activity)
        // The switch maps to 1 for default and 0 otherwise, the same values as
        // RecordsBean.isDefault.
        val isDefault = if (sw_default.isChecked) 1 else 0
        if (model == null) {
            HttpUtils.post(dataManager.getUser_AddAddress(isDefault, et_address.text.toString(), et_name.text.toString(), et_phone.text.toString(),
                    provinceCode, provinceName, cityCode, cityName, countryCode, countryName), this, this, 1)
        } else {
            // Editing sends the original address's id with the current form values; both branches
            // use request code 1.
            HttpUtils.post(dataManager.getUser_EditAddress(model!!.id, isDefault, 0, et_address.text.toString(), et_name.text.toString(), et_phone.text.toString(),
                    provinceCode, provinceName, cityCode, cityName, countryCode, countryName), this, this, 1)
        }
    }

    /**
     * 省、市、区县逐级选择，选完区县关闭
     */
    private fun showAreaDialog() {
        // A new dialog and adapter are built on every call, while the isSelect flags live on
        // areaList items and persist between calls.
        val dialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_select_address)
                .setGravity(Gravity.BOTTOM)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        dialog.show()
        val title = dialog.findView<TextView>(R.id.pop_tv)!!
        val recycler = dialog.findView<RecyclerView>(R.id.pop_recycler)!!
        recycler.layoutManager = LinearLayoutManager(activity)
        val adapter = SelectAddressAdapter(activity, areaList!!)
        recycler.adapter = adapter
        adapter.setOnItemClickListener(object : SelectAddressAdapter.OnSelectAddressItemClickListener {
            // The level handled here is the one the adapter showed: 0 province, 1 city, anything
            // higher county. For example, picking province 3 sets parentIndex to 3; picking city 1
            // next reads areaList[3].children[1] and titles both names.
            override fun onItemClick(position: Int, level: Int) {
                when (level) {
                    0 -> {
                        // Clearing every flag first leaves exactly one province marked.
                        areaList!!.forEach { it.isSelect = false }
                        areaList!![position].isSelect = true
                        adapter.parentIndex = position
                        title.text = areaList!![position].name
                    }
                    1 -> {
                        // Requires the chosen province to have a non-null children list.
                        val cities = areaList!![adapter.parentIndex].children!!
                        cities.forEach { it.isSelect = false }
                        cities[position].isSelect = true
                        adapter.childIndex = position
                        title.text = areaList!![adapter.parentIndex].name + cities[position].name
                    }
                    else -> {
                        // 选完区县才记下省市区
                        val province = areaList!![adapter.parentIndex]
                        val city = province.children!![adapter.childIndex]
                        val country = city.children!![position]
                        // areaCode is stored in its string form.
                        provinceCode = province.areaCode.toString()
                        provinceName = province.name ?: ""
                        cityCode = city.areaCode.toString()
                        cityName = city.name ?: ""
                        countryCode = country.areaCode.toString()
                        countryName = country.name ?: ""
                        tv_area.text = provinceName + cityName + countryName
                        // return skips the level increment below, so the adapter never moves past
                        // the county level.
                        dialog.dismissSafely()
                        return
                    }
                }
                // Raising the level and notifying redraws the adapter with the next level's
                // entries.
                adapter.level = level + 1
                adapter.notifyDataSetChanged()
            }
        })
    }

    // 0 地区列表，1 保存地址
    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super.onSuccess(ob, type)
        if (type == 0) {
            // The fetched list stays in areaList so later taps skip the request; this screen does
            // not write it to mCache.
            @Suppress("UNCHECKED_CAST")
            areaList = ob.data as ArrayList<AreaListModel>?
            showAreaDialog()
        } else if (type == 1) {
            ToastUtils.showToast("保存成功")
            AppManager.getInstance().finishTop()
        }
    }

    override fun onStartLoading(type: Int) {
        super.onStartLoading(type)
        // Each registration replaces the previous reference.
        loadService = LoadSir.getDefault().register(load)
    }

    override fun onStopLoading(type: Int) {
        super.onStopLoading(type)
        // Runs for both requests, and also before onCodeError because HttpUtils reports the stop
        // first.
        loadService?.showSuccess()
    }

    override fun onCodeError(message: String, code: Int, type: Int) {
        super.onCodeError(message, code, type)
        // Content is already restored by onStopLoading, so the toast is the only new effect.
        loadService?.showSuccess()
        ToastUtils.showToast(message)
    }
}
