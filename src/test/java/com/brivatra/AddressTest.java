/*
 * Robolectric tests for the shipping-address screens, run logged in after AppDriver.server() and
 * AppDriver.login(). They reach the list from MainActivity's Me tab, fill in add and edit screens
 * with typing and the area sheet, and swipe rows to delete them. Results are checked in the
 * RecyclerView and through api GETs made with the stored token. The list's controller is kept so
 * it can be paused and resumed before each check of a change made elsewhere. Rows come through
 * row(), which forces a layout when a holder is not yet bound.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brivatra.ui.AddShippingAddressActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.ProductDetailsActivity;
import com.brivatra.ui.ShippingAddressActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.brivatra.ui.fragment.MainFragment;
import com.brivatra.utils.AppPreferences;
import com.brivatra.utils.PrefKeys;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shipping addresses: the list, adding, editing, deleting, picking one. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.server();
        AppDriver.login();
    }

    @Test
    public void listShowsTheAddressesWithTheDefaultBadgeOrSaysItIsEmpty() throws Exception {
        ActivityController<ShippingAddressActivity> list = addressList();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // The starting data has two addresses: the first shows the default badge item_card2, and
        // the second hides it.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("收件人：张小明", text(row(rows, 0), R.id.item_tv1));
        assertEquals("地址：广东省广州市天河区体育西路100号", text(row(rows, 0), R.id.item_tv3));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.item_card2).getVisibility());
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.item_card2).getVisibility());

        // Both addresses are deleted through the api with isDel=1; after the resume the list must
        // switch to its empty text.
        for (int id = 1; id <= 2; id++) server("user/editAddress?isDel=1&id=" + id);
        list.pause().resume();
        AppDriver.waitFor(() -> AppDriver.texts(list.get()).contains("您还没有添加任何地址哦"));
    }

    @Test
    public void addingAnAddressPicksTheAreaAndShowsItInTheList() throws Exception {
        ActivityController<ShippingAddressActivity> list = addressList();
        assertEquals("添加新地址", text(list.get(), R.id.include_tv_right));
        list.get().findViewById(R.id.include_tv_right).performClick();
        Intent intent = AppDriver.nextStarted();
        // No extras: the screen opens empty, as an add.
        assertNull(intent.getExtras());
        AddShippingAddressActivity add = AppDriver.open(intent);
        assertEquals("添加收货地址", text(add, R.id.include_tv_title));
        // Saving with nothing filled in gives the fill-in message.
        save(add, "请填写完整的收货信息");
        type(add, R.id.et_name, "李四");
        // A ten-digit phone number passes the completeness check once the area is set, then fails
        // the phone check.
        type(add, R.id.et_phone, "1371234567");
        type(add, R.id.et_address, "文三路1号");
        // Positions are tapped in turn for province, city and county; the sheet must close after
        // the third.
        pickArea(add, 1, 0, 1);
        assertEquals("浙江省杭州市西湖区", text(add, R.id.tv_area));
        save(add, "请输入正确的手机号");
        type(add, R.id.et_phone, "13712345678");
        ((Switch) add.findViewById(R.id.sw_default)).setChecked(true);
        save(add, "保存成功");
        assertTrue(add.isFinishing());

        list.pause().resume();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        AppDriver.waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("收件人：李四", text(row(rows, 0), R.id.item_tv1));
        assertEquals("地址：浙江省杭州市西湖区文三路1号", text(row(rows, 0), R.id.item_tv3));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.item_card2).getVisibility());
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.item_card2).getVisibility());
    }

    @Test
    public void editingOpensTheAddressFilledInAndSavesTheChange() throws Exception {
        ActivityController<ShippingAddressActivity> list = addressList();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // item_tv4 on the second row opens that address for editing.
        row(rows, 1).findViewById(R.id.item_tv4).performClick();
        AddShippingAddressActivity edit = AppDriver.follow();
        assertEquals("编辑收货地址", text(edit, R.id.include_tv_title));
        assertEquals("张小明", text(edit, R.id.et_name));
        assertEquals("北京市北京市朝阳区", text(edit, R.id.tv_area));
        assertEquals("建国路88号", text(edit, R.id.et_address));
        // The second row is not the default, so the switch arrives off.
        assertFalse(((Switch) edit.findViewById(R.id.sw_default)).isChecked());
        type(edit, R.id.et_name, "王五");
        type(edit, R.id.et_address, "建国路99号");
        save(edit, "保存成功");

        list.pause().resume();
        AppDriver.waitFor(() -> "收件人：王五".equals(text(row(rows, 1), R.id.item_tv1)));
        assertEquals("地址：北京市北京市朝阳区建国路99号", text(row(rows, 1), R.id.item_tv3));
        // The count stays at two, so the save updated the address rather than adding one.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp-xhdpi") // the delete button's width is a share of the screen's
    public void deletingRefusesTheDefaultAddressAndRemovesAnother() throws Exception {
        ActivityController<ShippingAddressActivity> list = addressList();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // Deleting the default address is refused, and its row stays.
        swipeOpen(row(rows, 0)).findViewById(R.id.item_ll_del).performClick();
        toast("默认地址不能删除");
        assertEquals(2, rows.getAdapter().getItemCount());
        swipeOpen(row(rows, 1)).findViewById(R.id.item_ll_del).performClick();
        toast("删除成功");
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("地址：广东省广州市天河区体育西路100号", text(row(rows, 0), R.id.item_tv3));

        // The server agrees: only the first address is left.
        String left = server("user/addressList?limit=20&pages=1");
        assertTrue(left, left.contains("体育西路100号") && !left.contains("建国路88号"));
    }

    @Test
    public void buyNowWithNoAddressOpensTheListForPickingAndOrdersToTheAddressAddedAndTappedThere() throws Exception {
        // Both addresses are deleted first, so the buy starts with none.
        for (int id = 1; id <= 2; id++) server("user/editAddress?isDel=1&id=" + id);
        AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Waits for areaSavedKey, which the area sheet's data is stored under, before any address
        // screen opens.
        AppDriver.waitFor(() -> AppPreferences.Companion.getBoolean(PrefKeys.INSTANCE.areaSavedKey(), false));
        ProductDetailsActivity details = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(),
                ProductDetailsActivity.class).putExtra("id", 1).putExtra("type", 0));
        // The buy is tapped only once the price has loaded.
        AppDriver.waitFor(() -> "¥39.9".equals(text(details, R.id.tv_price)));
        details.findViewById(R.id.tv_buy).performClick();
        toast("请先添加收货地址");
        ShadowActivity.IntentForResult ask = shadowOf(details).getNextStartedActivityForResult();
        // The details screen started the list for a result, so the list is built from that
        // recorded intent for the result to be read back later.
        ActivityController<ShippingAddressActivity> pick = Robolectric.buildActivity(ShippingAddressActivity.class, ask.intent).setup();
        AppDriver.waitFor(() -> AppDriver.texts(pick.get()).contains("您还没有添加任何地址哦"));

        pick.get().findViewById(R.id.include_tv_right).performClick();
        AddShippingAddressActivity add = AppDriver.follow();
        type(add, R.id.et_name, "李四");
        type(add, R.id.et_phone, "13712345678");
        type(add, R.id.et_address, "文三路1号");
        pickArea(add, 1, 0, 1);
        save(add, "保存成功");
        pick.pause().resume();
        RecyclerView rows = pick.get().findViewById(R.id.recycler);
        AppDriver.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // In this mode, tapping item_ll_left picks the row and finishes the list with a result.
        row(rows, 0).findViewById(R.id.item_ll_left).performClick();
        assertTrue(pick.get().isFinishing());
        // The pick's result code and intent are delivered to the details screen by hand.
        shadowOf(details).receiveResult(ask.intent, shadowOf(pick.get()).getResultCode(), shadowOf(pick.get()).getResultIntent());
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pop_ll1) != null);
        // The unpaid list must hold an order whose receiverAddress is the address just typed.
        String unpaid = server("order/orderPageList?limit=20&pages=1&orderStatus=WAIT_PAY");
        assertTrue(unpaid, unpaid.contains("\"receiverAddress\":\"文三路1号\""));
    }

    @Test
    public void aPageThatFailsKeepsTheListShownAndComesWithTheNextLoad() throws Exception {
        // Twenty more on top of the two starting ones make 22, while the first page shows 20.
        for (int i = 1; i <= 20; i++) {
            server("user/addAddress?receiverName=Li" + i + "&receiverPhone=13712345678&receiverAddress=Road" + i
                    + "&provinceCode=330000&provinceName=Zhejiang&cityCode=330100&cityName=Hangzhou&countryCode=330106&countryName=Xihu");
        }
        ActivityController<ShippingAddressActivity> list = addressList();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        assertEquals(20, rows.getAdapter().getItemCount());
        SmartRefreshLayout refresh = list.get().findViewById(R.id.refreshLayout);
        // A load run under AppDriver.failing must leave the twenty rows in place and not switch to
        // the empty text.
        AppDriver.failing(refresh::autoLoadMore);
        assertFalse(AppDriver.texts(list.get()).contains("您还没有添加任何地址哦"));
        assertTrue(AppDriver.texts(list.get()).contains("收件人："));
        // The next load-more brings the last two rows: 20 + 2 = 22.
        assertTrue(refresh.autoLoadMore());
        AppDriver.waitFor(() -> rows.getAdapter().getItemCount() == 22);
    }

    /** Opens the address list from the Me tab, keeping its controller to pause and resume it. */
    private static ActivityController<ShippingAddressActivity> addressList() throws Exception {
        Activity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Waits for areaSavedKey before going to the Me tab.
        AppDriver.waitFor(() -> AppPreferences.Companion.getBoolean(PrefKeys.INSTANCE.areaSavedKey(), false));
        main.findViewById(R.id.ll4).performClick();
        AppDriver.idle();
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // ll11 on the Me tab starts the address list, seen as the next started intent.
            if (f instanceof MainFragment) f.getView().findViewById(R.id.ll11).performClick();
        }
        ActivityController<ShippingAddressActivity> list = Robolectric.buildActivity(ShippingAddressActivity.class,
                AppDriver.nextStarted()).setup();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // The checks that follow need the adapter to be set.
        AppDriver.waitFor(() -> rows.getAdapter() != null);
        return list;
    }

    /** Drags a row leftwards, as a finger does, and checks its delete button slid into view. */
    private static View swipeOpen(View row) {
        View item = row.findViewById(R.id.item_recyclerviewitem);
        long t = android.os.SystemClock.uptimeMillis();
        // The drag starts 20px in from the right edge, at mid-height.
        int x = item.getWidth() - 20, y = item.getHeight() / 2;
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 50px each, 20ms apart, then an up at 250px left of the start, 120ms in.
        for (int i = 1; i <= 5; i++) item.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 50 * i, y, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 250, y, 0));
        AppDriver.idleFor(1000);
        int[] button = new int[2];
        int[] frame = new int[2];
        row.findViewById(R.id.item_ll_del).getLocationOnScreen(button);
        item.getLocationOnScreen(frame);
        // The item must have scrolled, and the delete button's left edge must lie inside the
        // item's frame, so the button is on screen.
        assertTrue(item.getScrollX() > 0 && button[0] < frame[0] + item.getWidth());
        return row;
    }

    /** Opens the area sheet and taps a province, a city and a county by position. */
    private static void pickArea(Activity add, int... positions) {
        add.findViewById(R.id.tv_area).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pop_recycler) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView areas = sheet.findViewById(R.id.pop_recycler);
        for (int position : positions) row(areas, position).findViewById(R.id.item_tv).performClick();
        assertFalse(sheet.isShowing());
    }

    private static View row(RecyclerView rows, int position) {
        AppDriver.idle();
        // A holder that is not bound yet is produced by measuring and laying out the list in a
        // tall box of 1000x4000px.
        if (rows.findViewHolderForAdapterPosition(position) == null) {
            rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1000, 4000);
        }
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A GET of the api as the logged-in user, as another of its devices would make it. */
    static String server(String pathAndQuery) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("app.server") + "api/v1/" + pathAndQuery).openConnection();
        // Sends the stored token, so the call acts as the logged-in user.
        http.setRequestProperty("token", AppPreferences.Companion.getString(PrefKeys.INSTANCE.tokenKey(), ""));
        try (java.io.InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static void save(Activity add, String toast) {
        add.findViewById(R.id.include_tv_right).performClick();
        toast(toast);
    }

    private static void toast(String text) {
        AppDriver.waitFor(() -> ShadowToast.showedToast(text));
        // The reset stops a later check for the same text from matching this toast.
        ShadowToast.reset();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView inside a row view rather than an activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
