/*
 * Loads the area list into a three-column grid and opens the goods of a tapped area. Each
 * successful load builds a new adapter over the returned list, and a tap marks only that area as
 * selected before starting ProductListActivity. Loading shows a white loading page, and a failure
 * swaps in a retry view whose tap reloads the list.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.RegionalFeaturesAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.LoadingCallback
import com.brivatra.entity.RegionalFeaturesModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_regional_features.*
import java.util.Objects

/**
 * 地域特色: lists the areas; each one opens its goods in ProductListActivity.
 */
@SuppressLint("Registered")
class RegionalFeaturesActivity(private val layoutId: Int = R.layout.activity_regional_features) : BaseActivity() {
    /**
     * Created on the first loading or error and reused after that.
     */
    private var loadService: LoadService<*>? = null

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        include_tv_title.text = "地域特色"
        // Three areas per row.
        recycler.layoutManager = GridLayoutManager(activity, 3)
        loadAreas()
    }

    private fun loadAreas() {
        // Request 0 is the only request here, so onSuccess and onCodeError do not check the code.
        HttpUtils.post(DataManager(activity).getGetDYAreaList(), this, this, 0)
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        // The data is taken as the list of areas; the click listener below keeps a reference to
        // this same list.
        val areas = ob.data as ArrayList<RegionalFeaturesModel>
        val adapter = RegionalFeaturesAdapter(activity, areas)
        recycler.adapter = adapter
        adapter.setOnItemClickListener(object : RegionalFeaturesAdapter.OnRegionalItemClickListener {
            override fun onItemClick(position: Int) {
                // The tapped area stays highlighted; its goods open with the area as parent
                // category, type 3 as for the home categories.
                areas.forEachIndexed { index, area -> area.isBool = index == position }
                // Redraws every cell so the previous highlight clears.
                adapter.notifyDataSetChanged()
                val bundle = Bundle()
                bundle.putInt("parentId", areas[position].id)
                bundle.putString("name", areas[position].name)
                bundle.putInt("type", 3)
                showActivity(activity, ProductListActivity().javaClass, bundle)
            }
        })
    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        // Registered once; LoadSir shows its default loading page on registration.
        if (loadService == null) loadService = LoadSir.getDefault().register(load)
        else loadService!!.showCallback(LoadingCallback().javaClass)
        loadService!!.loadLayout.findViewById<View>(R.id.load_rl).setBackgroundResource(R.color.colorWhite)
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        if (loadService != null) loadService!!.showSuccess()
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // Registration also happens here, since the retry view needs a LoadService even if none
        // was made yet.
        if (loadService == null) loadService = LoadSir.getDefault().register(load)
        loadService!!.showCallback(CustomCallback().javaClass)
        // The retry tap hides the error view and runs the same request again, which goes through
        // the usual loading callbacks.
        loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
            loadService!!.showSuccess()
            loadAreas()
        }
    }
}
