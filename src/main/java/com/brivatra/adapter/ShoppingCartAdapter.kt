/*
 * Renders a shopping cart grouped by shop. Each record becomes one row with a shop check icon and
 * name, and binding inflates one child view per goods item into that row's container, wiring the
 * minus, plus, typed-quantity and check controls. The adapter changes nothing in the records
 * itself; every tap is passed to the registered OnCartActionListener as a shop position plus a
 * goods index. The only state it keeps is the quantity shown on screen. setOnItemClickListener
 * must be called before any tap, because every handler dereferences the listener with !!.
 */
package com.brivatra.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivatra.R
import com.brivatra.entity.ShoppingCartModel
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.ToastUtils

class ShoppingCartAdapter(
    val context: Context,
    private val records: ArrayList<ShoppingCartModel.RecordsBean>,
    private val priceMode: Int
) : RecyclerView.Adapter<ShoppingCartAdapter.ViewHolder>() {

    private var listener: OnCartActionListener? = null

    interface OnCartActionListener {
        fun onShopClick(position: Int)
        fun onGoodsClick(shopPosition: Int, goodsPosition: Int)
        fun onCheckChanged(shopPosition: Int, goodsPosition: Int)
        fun onQuantityChanged(shopPosition: Int, goodsPosition: Int, quantity: Int)
    }

    fun setOnItemClickListener(listener: OnCartActionListener) {
        this.listener = listener
    }

    /**
     * Returning the position gives every row its own view type, so a recycled holder is only
     * offered back to a row with the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 是否选中
        if (records[position].isBool3) {
            if (records[position].isBool) {
                holder.itemView.findViewById<ImageView>(R.id.item_img)
                    .setImageResource(R.mipmap.icon_gwc_gouxuan)//选中
            } else {
                holder.itemView.findViewById<ImageView>(R.id.item_img)
                    .setImageResource(R.mipmap.icon_gwc_wgx)//未选中
            }
        } else {
            if (records[position].isBool2) {
                holder.itemView.findViewById<ImageView>(R.id.item_img)
                    .setImageResource(R.mipmap.icon_gwc_gouxuan)//选中
            } else {
                holder.itemView.findViewById<ImageView>(R.id.item_img)
                    .setImageResource(R.mipmap.icon_gwc_wgx)//未选中
            }
        }

        // 店铺
        val tv1 = holder.itemView.findViewById<TextView>(R.id.item_tv1)
        // shop and goodsDtoList are asserted non-null, so a record missing either throws during
        // binding.
        val shop = records[position].shop!!
        tv1.text = shop.shopName

        // Every bind appends freshly inflated goods views, so the container is emptied first;
        // without this, a rebound holder would show its goods twice.
        holder.itemView.findViewById<LinearLayout>(R.id.item_ll).removeAllViews()

        // 商品
        val goodsDtoList = records[position].goodsDtoList!!
        for (i in goodsDtoList.indices) {
            val goodsView = LayoutInflater.from(context).inflate(R.layout.item_shopping_cart02, null)
            val viewLine = goodsView.findViewById<View>(R.id.item_line)
            val layout01 = goodsView.findViewById<RelativeLayout>(R.id.item_rl)
            val layout02 = goodsView.findViewById<LinearLayout>(R.id.item_ll02)
            val title = goodsView.findViewById<TextView>(R.id.item_tv02)
            val price = goodsView.findViewById<TextView>(R.id.item_tv03)
            val subtract = goodsView.findViewById<TextView>(R.id.item_tv04)
            val num = goodsView.findViewById<EditText>(R.id.item_et)
            val add = goodsView.findViewById<TextView>(R.id.item_tv05)
            val img1 = goodsView.findViewById<ImageView>(R.id.item_img02)
            val img2 = goodsView.findViewById<ImageView>(R.id.item_img03)

            // 商品是否选中
            if (records[position].isBool3) {
                if (goodsDtoList[i].isBool) {
                    img1.setImageResource(R.mipmap.icon_gwc_gouxuan)//选中
                } else {
                    img1.setImageResource(R.mipmap.icon_gwc_wgx)//未选中
                }
            } else {
                if (goodsDtoList[i].isBool2) {
                    img1.setImageResource(R.mipmap.icon_gwc_gouxuan)//选中
                } else {
                    img1.setImageResource(R.mipmap.icon_gwc_wgx)//未选中
                }
            }

            // 商品是否审核
            if (goodsDtoList[i].auditStatus == 0) {
                layout01.visibility = View.GONE
            } else {
                layout01.visibility = View.VISIBLE
            }

            // unitPrice is divided by 100 in both modes. Mode 0 prefixes the result with ¥; any
            // other mode truncates it with toInt and appends 熊掌.
            if (priceMode==0) {
                price.text = "¥" + goodsDtoList[i].unitPrice / 100
            }else{
                price.text = (goodsDtoList[i].unitPrice/100).toInt().toString()+"熊掌"
            }

            title.text = goodsDtoList[i].name
            // showPicUrls is treated as a comma-separated list, and only its first entry is loaded
            // into img2.
            val imgUrls = goodsDtoList[i].showPicUrls!!
            val imgUrl = imgUrls.split(",")
            val img = imgUrl[0]
            ImageLoader.loadImage(context, img, img2)

            // dataCount is a local captured by the minus, plus and editor handlers below, so all
            // three share one running count per goods view. It restarts from quantity on each
            // bind.
            var dataCount = goodsDtoList[i].quantity
            num.setText(dataCount.toString())

            viewLine.visibility = if (i == 1) View.GONE else View.VISIBLE

            layout02.setOnClickListener {
                listener!!.onGoodsClick(position, i)
            }

            subtract.setOnClickListener{
                // Minus stops at 1. From 2 it drops to 1 and greys the minus text with textColor2;
                // at 1 a tap does nothing. The plus colour is restored, and the listener gets the
                // value parsed back from the field.
                if (dataCount != 1) {
                    dataCount -= 1
                    num.setText(dataCount.toString())
                    if (dataCount == 1) {
                        subtract.setTextColor(context.resources.getColor(R.color.textColor2))
                    }
                    add.setTextColor(context.resources.getColor(R.color.textColor0))
                    listener!!.onQuantityChanged(position, i, num.text.toString().toInt())
                    // Turning focusability off takes the cursor out of the quantity field after a
                    // button step.
                    num.setFocusable(false)
                    num.setFocusableInTouchMode(false)
                }
            }

            add.setOnClickListener {
                // Plus caps at 999. From 998 it moves to 999 and greys the plus text; at 999
                // further taps are ignored.
                if (dataCount != 999) {
                    dataCount += 1
                    num.setText(dataCount.toString())
                    subtract.setTextColor(context.resources.getColor(R.color.textColor0))
                    if (dataCount == 999) {
                        add.setTextColor(context.resources.getColor(R.color.textColor2))
                    }
                    listener!!.onQuantityChanged(position, i, num.text.toString().toInt())
                    num.setFocusable(false)
                    num.setFocusableInTouchMode(false)
                }
            }

            // Only the Done action is handled. Other actions return false, so the keyboard's
            // default handling still runs.
            num.setOnEditorActionListener { view, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val inputMethodManager = view.context.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    if (inputMethodManager.isActive) {
                        inputMethodManager.hideSoftInputFromWindow(view.applicationWindowToken, 0)
                    }
                    // Empty input or exactly "0" triggers a toast and is reset to "1". Any other
                    // text is parsed with toInt.
                    if (num.text.toString() == "") {
                        ToastUtils.showToast("请输入正确的商品数量")
                        num.setText("1")
                    } else if (num.text.toString() == "0") {
                        ToastUtils.showToast("请输入正确的商品数量")
                        num.setText("1")
                    }
                    // Updating dataCount lets later minus and plus taps continue from the typed
                    // value. Both colours are reset, then one is greyed if the value is exactly 1
                    // or 999.
                    dataCount = num.text.toString().toInt()
                    subtract.setTextColor(context.resources.getColor(R.color.textColor0))
                    add.setTextColor(context.resources.getColor(R.color.textColor0))
                    if (dataCount == 1) {
                        subtract.setTextColor(context.resources.getColor(R.color.textColor2))
                    }
                    if (dataCount == 999) {
                        add.setTextColor(context.resources.getColor(R.color.textColor2))
                    }
                    listener!!.onQuantityChanged(position, i, num.text.toString().toInt())
                    num.setFocusable(false)
                    num.setFocusableInTouchMode(false)
                    return@setOnEditorActionListener true
                }
                false
            }

            img1.setOnClickListener {
                listener!!.onCheckChanged(position, i)
            }

            val llContent = holder.itemView.findViewById<LinearLayout>(R.id.item_ll)
            llContent.addView(goodsView)
        }

        // 是否显示背景
        if (position==records.size - 1) {
            holder.itemView.findViewById<View>(R.id.item_view_bg).visibility = View.GONE
        }else{
            holder.itemView.findViewById<View>(R.id.item_view_bg).visibility = View.VISIBLE
        }

        // 点击店铺
        holder.itemView.findViewById<LinearLayout>(R.id.item_ll02).setOnClickListener {
            listener!!.onShopClick(position)
        }

        // 商户是否选中
        holder.itemView.findViewById<ImageView>(R.id.item_img).setOnClickListener {
            // A goods index of -1 tells the listener the tap was on the shop-level check icon
            // rather than on a goods item.
            listener!!.onCheckChanged(position, -1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row is inflated without a parent, so the RecyclerView supplies its layout params
        // when attaching it.
        val v = LayoutInflater.from(context).inflate(R.layout.item_shopping_cart01, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return records.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
