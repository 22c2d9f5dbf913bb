/*
 * Lists shipping companies from the local LogisticsList SQLite table and narrows the list by name
 * as the user types. A tapped row returns its name and code to the caller with result code 10016.
 * One database handle is opened in onCreate, reused by every search, and closed in onDestroy. One
 * list instance is shared with the adapter and refilled in place, so notifyDataSetChanged is
 * enough to refresh the display.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import com.brivatra.R
import com.brivatra.adapter.ChooseLogisticsAdapter
import com.brivatra.app.AppManager
import com.brivatra.app.DatabaseHelper
import com.brivatra.base.BaseActivity
import com.brivatra.entity.LogisticsListModel
import kotlinx.android.synthetic.main.activity_choose_logistics.*

/**
 * 选择物流公司
 */
@SuppressLint("Registered")
class ChooseLogisticsActivity(private var layoutResId: Int = R.layout.activity_choose_logistics) : BaseActivity() {

    // The adapter holds this same instance. Searches clear and refill it rather than replace it,
    // and clicked positions index straight into it.
    private val logisticsList = arrayListOf<LogisticsListModel>()
    private var adapter: ChooseLogisticsAdapter? = null
    private var logisticsDb: SQLiteDatabase? = null
    override fun getLayoutId(): Int {
        return layoutResId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        include_tv_title.text = "选择物流公司"
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL); //设置RecyclerView 布局
        layoutManager.setReverseLayout(false); //设置 RecyclerView 是否从尾部开始展示
        recycler.layoutManager = layoutManager
        logisticsDb = DatabaseHelper(activity, 1).writableDatabase
        // Loads every row once at startup so the full list shows before any typing.
        val cursor = logisticsDb!!.rawQuery(
            "select * from LogisticsList"
            , null
        )
        if (null != cursor) {
            Log.i("ssssss", cursor.count.toString())
            // Walks count rows with moveToNext. When the table is empty, the range 0..-1 is empty
            // and nothing is added.
            for (i in 0..cursor.count - 1 step 1) {
                if (cursor.moveToNext()) {
                    val code = cursor.getString(cursor.getColumnIndex("code"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    Log.i("sssss", code + "          " + name)
                    val logisticsListModel = LogisticsListModel()
                    logisticsListModel.name = name
                    logisticsListModel.code = code
                    logisticsList.add(logisticsListModel)
                }

            }
            cursor.close()
        }
        et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            // Runs a new query on every change. Typing 顺 binds %顺%, so any name containing that
            // character matches, and clearing the field binds %%, which matches all rows. Because
            // the text goes in as a LIKE pattern, a % or _ typed by the user still acts as a
            // wildcard.
            override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {
                val cursor = logisticsDb!!.rawQuery(
                    "select * from LogisticsList" +
                            " where name like ?"
                    , arrayOf("%${et.text.toString()}%")
                )
                if (null != cursor) {
                    Log.i("ssssss", cursor.count.toString())
                    // Clears the list only after the query returns a cursor, so the old results
                    // stay if no cursor comes back.
                    logisticsList.clear()
                    for (i in 0..cursor.count - 1 step 1) {
                        if (cursor.moveToNext()) {
                            val code = cursor.getString(cursor.getColumnIndex("code"))
                            val name = cursor.getString(cursor.getColumnIndex("name"))
                            Log.i("sssss", code + "          " + name)
                            val logisticsListModel = LogisticsListModel()
                            logisticsListModel.name = name
                            logisticsListModel.code = code
                            logisticsList.add(logisticsListModel)
                        }

                    }
                    // The adapter is assigned later in onCreate, but in this code text changes
                    // only come from the user after onCreate returns, so the adapter is set by
                    // then.
                    adapter!!.notifyDataSetChanged()
                    cursor.close()

                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
        adapter = ChooseLogisticsAdapter(activity, logisticsList)
        recycler.adapter = adapter
        adapter!!.setOnItemClickListener(object : ChooseLogisticsAdapter.OnItemClickListener {
            // position refers to the list as currently filtered, so the name and code returned
            // belong to the row the user saw.
            override fun onItemClick(position: Int) {
                val data = intent
                data.putExtra("name", logisticsList[position].name)
                data.putExtra("code", logisticsList[position].code)
                setResult(10016, data)
                AppManager.getInstance().finishTop()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the handle that onCreate opened. Any search after this point would fail, which is
        // why closing happens only when the screen is destroyed.
        logisticsDb!!.close()
    }
}
