/*
 * Shows one currency's cart as shops with their goods lines. It keeps two separate check sets, one
 * for settling and one for deleting, and turns them into a total, a delete request or a new order.
 * Every change to a check or a quantity goes through showTotal, which recomputes the price and the
 * select-all icon and redraws the adapter sharing the records list. The request state tells the
 * answers apart: 0 loads a page, 1 saves a quantity, 2 deletes, 3 fetches the default address and
 * 4 creates the order. Settling runs state 3 and then state 4, or, with no address yet, continues
 * from onActivityResult.
 */
package com.brivatra.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.adapter.ShoppingCartAdapter
import com.brivatra.base.BaseFragment
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.ShippingAddressModel
import com.brivatra.entity.ShoppingCartModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.OrderPayHelper
import com.brivatra.ui.ProductDetailsActivity
import com.brivatra.ui.ShippingAddressActivity
import com.brivatra.ui.StoreDetailsActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import java.util.Objects

/**
 * 购物车列表
 *
 * index 0 lists the ¥ goods and 1 the 熊掌 goods (cartList type). Normal mode checks lines for
 * settling (isBool); "管理" mode, entered with switchCardView(0), checks lines for deleting (isBool2).
 */
@SuppressLint("ValidFragment")
class ShoppingCartFragment02(private val layoutRes: Int, private val index: Int) : BaseFragment(), View.OnClickListener {
    /**
     * One list object for the fragment's whole life, handed to the adapter, so it is cleared and
     * filled in place rather than replaced.
     */
    private val records = ArrayList<ShoppingCartModel.RecordsBean>()
    private var adapter: ShoppingCartAdapter? = null
    private var loadService: LoadService<*>? = null
    private var page = 1
    /**
     * Chooses the check set every handler works on: isBool2 (delete) when true, isBool (settle)
     * when false.
     */
    private var isEdit = false
    /**
     * Set by showTotal and sent to payment once the order is created, so it holds the total of the
     * lines checked for settling.
     */
    private var payText = ""
    private var orderPay: OrderPayHelper? = null

    override fun getLayoutId(): Int {
        return layoutRes
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val layoutManager = LinearLayoutManager(getAttachedActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        // Built before any data arrives; it shows rows as soon as records is filled and the
        // adapter is notified.
        adapter = ShoppingCartAdapter(getAttachedActivity()!!, records, index)
        view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter!!.setOnItemClickListener(object : ShoppingCartAdapter.OnCartActionListener {
            override fun onShopClick(position: Int) {
                val bundle = Bundle()
                bundle.putInt("producerId", records[position].producerId)
                showActivityWithExtras(getAttachedActivity(), StoreDetailsActivity().javaClass, bundle)
            }

            override fun onGoodsClick(shopPosition: Int, goodsPosition: Int) {
                val bundle = Bundle()
                bundle.putInt("type", index)
                bundle.putInt("id", records[shopPosition].goodsDtoList!![goodsPosition].productId)
                showActivityWithExtras(getAttachedActivity(), ProductDetailsActivity().javaClass, bundle)
            }

            // goodsPosition -1 stands for the shop's own check. In a shop with three lines where
            // two are checked, checking the third makes all three checked and so checks the shop;
            // unchecking any line unchecks the shop.
            override fun onCheckChanged(shopPosition: Int, goodsPosition: Int) {
                val shop = records[shopPosition]
                val goods = shop.goodsDtoList!!
                if (goodsPosition == -1) {
                    // The shop check sets all its lines to its new state.
                    if (isEdit) {
                        shop.isBool2 = !shop.isBool2
                        for (g in goods) g.isBool2 = shop.isBool2
                    } else {
                        shop.isBool = !shop.isBool
                        for (g in goods) g.isBool = shop.isBool
                    }
                } else {
                    // The shop is checked once all its lines are.
                    if (isEdit) {
                        goods[goodsPosition].isBool2 = !goods[goodsPosition].isBool2
                        shop.isBool2 = goods.all { it.isBool2 }
                    } else {
                        goods[goodsPosition].isBool = !goods[goodsPosition].isBool
                        shop.isBool = goods.all { it.isBool }
                    }
                }
                showTotal()
            }

            override fun onQuantityChanged(shopPosition: Int, goodsPosition: Int, quantity: Int) {
                val goods = records[shopPosition].goodsDtoList!![goodsPosition]
                // The line is changed and the total redrawn before the server answers. The update
                // goes out as state 1, which onSuccess has no case for.
                goods.quantity = quantity
                showTotal()
                HttpUtils.post(DataManager(getAttachedActivity()!!).getGoods_UpdateCart(goods.id, quantity), this@ShoppingCartFragment02, this@ShoppingCartFragment02, 1)
            }
        })
        orderPay = OrderPayHelper(getAttachedActivity()!!, this, this)
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                loadCart()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // page is raised before the request and read back in onSuccess to choose appending
                // over replacing.
                page++
                loadCart()
            }
        })
        view!!.findViewById<LinearLayout>(R.id.ll_all).setOnClickListener(this)
        view!!.findViewById<CardView>(R.id.card_settle).setOnClickListener(this)
        view!!.findViewById<CardView>(R.id.card_delete).setOnClickListener(this)
        // The first load goes through the header refresh, so onRefresh sends page 1.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
    }

    override fun onResume() {
        super.onResume()
        orderPay?.onResume()
    }

    /**
     * Reloads the list; the parent calls it when its tab is selected or the cart changed.
     */
    fun reload() {
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.autoRefresh()
    }

    /**
     * 0 enters "管理" mode (delete), 1 goes back to settling.
     */
    fun switchCardView(mode: Int) {
        // Any mode other than 0 means normal mode.
        isEdit = mode == 0
        // isBool3 is kept as the opposite of isEdit on every shop, and new shops get it again
        // after each load.
        for (record in records) record.isBool3 = !isEdit
        view!!.findViewById<CardView>(R.id.card_delete).visibility = if (isEdit) View.VISIBLE else View.GONE
        view!!.findViewById<CardView>(R.id.card_settle).visibility = if (isEdit) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the total's space in the bar while it is hidden.
        view!!.findViewById<TextView>(R.id.tv_total).visibility = if (isEdit) View.INVISIBLE else View.VISIBLE
        showTotal()
    }

    private fun loadCart() {
        // The first argument is the page size (limit), the second the page.
        HttpUtils.post(DataManager(getAttachedActivity()!!).getGoods_CartList(20, page, index), this, this, 0)
    }

    private fun allGoods(): List<ShoppingCartModel.RecordsBean.GoodsDtoListBean> {
        // Each shop must have a goodsDtoList; a null one throws here and in every caller.
        return records.flatMap { it.goodsDtoList!! }
    }

    /**
     * Shows the sum of the checked lines and the select-all state of the current mode.
     */
    private fun showTotal() {
        // Only settle checks count, in both modes, because the total is hidden while deleting. Two
        // checked lines at unitPrice 1250 with quantities 2 and 1 sum to 3750.
        var total = 0f
        for (g in allGoods()) {
            if (g.isBool) total += g.unitPrice * g.quantity
        }
        // The sum is divided by 100: 3750 shows "¥37.5" for index 0, and for index 1 the fraction
        // is dropped, giving "37熊掌".
        payText = if (index == 0) "¥" + total / 100 else (total / 100).toInt().toString() + "熊掌"
        view!!.findViewById<TextView>(R.id.tv_total).text = "合计：$payText"
        // Select-all follows the shops' flags in the current mode and is off for an empty cart.
        val all = records.isNotEmpty() && records.all { if (isEdit) it.isBool2 else it.isBool }
        view!!.findViewById<ImageView>(R.id.img_all).setImageResource(if (all) R.mipmap.icon_gwc_gouxuan else R.mipmap.icon_gwc_wgx)
        adapter!!.notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_all -> {
                // Tapping select-all clears every flag when all shops are already checked and
                // checks every flag otherwise, in the current mode only.
                val all = !(records.isNotEmpty() && records.all { if (isEdit) it.isBool2 else it.isBool })
                for (record in records) {
                    if (isEdit) record.isBool2 = all else record.isBool = all
                    for (g in record.goodsDtoList!!) {
                        if (isEdit) g.isBool2 = all else g.isBool = all
                    }
                }
                showTotal()
            }
            R.id.card_delete -> {
                // Checked lines with ids 5 and 9 give "5,9"; an empty string means nothing was
                // checked.
                val cartIds = allGoods().filter { it.isBool2 }.joinToString(",") { it.id.toString() }
                if (cartIds == "") {
                    ToastUtils.showToast("请选择要删除的商品")
                } else {
                    HttpUtils.post(DataManager(getAttachedActivity()!!).getGoods_RemoveCart(cartIds), this, this, 2)
                }
            }
            R.id.card_settle -> {
                // Settling needs an address first; the default address comes back as state 3.
                if (allGoods().none { it.isBool }) {
                    ToastUtils.showToast("请选择要结算的商品")
                } else {
                    HttpUtils.post(DataManager(getAttachedActivity()!!).getGetUser_DefaultAddress(), this, this, 3)
                }
            }
        }
    }

    override fun onSuccess(ob: JsonResult<Objects>, state: Int) {
        super.onSuccess(ob, state)
        when (state) {
            0 -> {
                val model = ob.data!! as ShoppingCartModel
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(model.records!!.size >= 20)
                // A first page drops the old rows and both modes' checks with them.
                // switchCardView(1) also returns the bottom bar to settling.
                if (page == 1) {
                    records.clear()
                    // A reloaded list starts in normal mode, as the header button does.
                    isEdit = false
                    switchCardView(1)
                }
                records.addAll(model.records!!)
                // Appended shops get the current mode's isBool3 as well.
                for (record in records) record.isBool3 = !isEdit
                if (records.isEmpty()) {
                    if (loadService == null) {
                        loadService = LoadSir.getDefault().register(view!!.findViewById<View>(R.id.load))
                    }
                    loadService!!.showCallback(EmptyCallback().javaClass)
                    loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "购物车还是空的"
                    // After every load, the parent's 管理 control is hidden for an empty cart and
                    // shown otherwise.
                    ShoppingCartFragment.applyManageState(View.GONE)
                } else {
                    loadService?.showSuccess()
                    ShoppingCartFragment.applyManageState(View.VISIBLE)
                }
                // Recomputes the total for the new rows and redraws the list.
                showTotal()
            }
            2 -> {
                ToastUtils.showToast("删除成功")
                // The deleted lines disappear only after the reload, which starts from page 1 and
                // leaves manage mode.
                reload()
            }
            3 -> {
                // Null data means the user has no default address.
                if (ob.data == null) {
                    // No address yet: the list opened for picking returns the one the user adds and taps.
                    ToastUtils.showToast("请先添加收货地址")
                    // Opened for picking with type 1; the chosen address comes back in
                    // onActivityResult under request code 3.
                    startActivityForResult(Intent(getAttachedActivity(), ShippingAddressActivity().javaClass).putExtra("type", 1), 3)
                    return
                }
                createOrder(ob.data!! as ShippingAddressModel.RecordsBean)
            }
            4 -> {
                // The ordered lines leave the cart: the cart reloads when it is shown again.
                AppPreferences.putBoolean(PrefKeys.reloadCart, true)
                AppPreferences.putBoolean(PrefKeys.switchTab, true)
                // The answer's data is the new order's id; payText is the total last drawn by
                // showTotal.
                orderPay!!.pay(ob.data!! as String, index, payText)
            }
        }
    }

    /**
     * Each line checked for settling becomes one object with cartId, productId and quantity in a
     * JSON array; the answer comes back as state 4.
     */
    private fun createOrder(address: ShippingAddressModel.RecordsBean) {
        val lines = ArrayList<HashMap<String, Int>>()
        for (g in allGoods().filter { it.isBool }) {
            lines.add(hashMapOf("cartId" to g.id, "productId" to g.productId, "quantity" to g.quantity))
        }
        HttpUtils.post(DataManager(getAttachedActivity()!!).getOrder_CreateOrder(address.id, Gson().toJson(lines), 0), this, this, 4)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 10001 from the address list carries an "address" extra; any other
        // result leaves settling unfinished.
        if (requestCode == 3 && resultCode == 10001) {
            createOrder(data!!.getSerializableExtra("address") as ShippingAddressModel.RecordsBean)
        }
    }

    override fun onStopLoading(state: Int) {
        super.onStopLoading(state)
        // Only the list request has animations to end; the other requests use no load view.
        if (state == 0) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
        }
    }

    override fun onCodeError(message: String, code: Int, state: Int) {
        super.onCodeError(message, code, state)
        // Every failing request, whatever its state, is reported only by a toast.
        ToastUtils.showToast(message)
    }
}
