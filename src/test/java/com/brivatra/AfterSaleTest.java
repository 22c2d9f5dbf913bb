/*
 * Robolectric tests that drive the after-sale screens (refund requests, the after-sale list,
 * refund details, logistics and reviews) against StubServer, opening each screen from the Intent
 * the previous one started via AppDriver.follow or the start helper. Each test checks both what
 * the screens show and what the server stored, reading the server back through api, get and
 * refunds, which send the logged-in user's token. setUp resets the stub and then logs in, so every
 * test begins from seed data with a fresh token. Tests that need Android's pause and resume keep
 * the screen's ActivityController; pickPhotos answers the picker with PNGs written to the cache
 * directory.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.AfterSaleOrderActivity;
import com.brivatra.ui.AfterSaleRefundActivity;
import com.brivatra.ui.AllEvaluationActivity;
import com.brivatra.ui.ChooseLogisticsActivity;
import com.brivatra.ui.LogisticsDetailsActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.OrderDetailsActivity;
import com.brivatra.ui.ProductDetailsActivity;
import com.brivatra.ui.ProductReviewActivity;
import com.brivatra.ui.RefundDetailsActivity;
import com.brivatra.ui.RequestRefundActivity;
import com.brivatra.ui.StoreDetailsActivity;
import com.brivatra.ui.fragment.MainFragment;
import com.brivatra.utils.AppPreferences;
import com.brivatra.utils.PrefKeys;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** After-sale jobs: refund requests with photos and couriers, the after-sale list, refund details, logistics, reviews. */
@RunWith(RobolectricTestRunner.class)
public class AfterSaleTest {

    @Before
    public void setUp() throws Exception {
        // server() rebuilds the preferences, so login must come after it; otherwise the token that
        // connect sends would be wiped.
        AppDriver.server();
        AppDriver.login();
    }

    @Test
    public void refundOnlyUploadsThePhotosAndReturnsToTheOrder() throws Exception {
        ActivityController<OrderDetailsActivity> order = orderDetails(2);
        Activity options = refundOptions(order);
        assertEquals(View.GONE, options.findViewById(R.id.rl2).getVisibility()); // not shipped: refund only
        options.findViewById(R.id.rl1).performClick();
        // Choosing an option closes the options screen, so only the request screen sits above the
        // order.
        assertTrue(options.isFinishing());
        RequestRefundActivity request = AppDriver.follow();
        // The right-hand title reads 提交 only once the request screen has loaded; tapping earlier
        // would test nothing.
        AppDriver.waitFor(() -> "提交".equals(text(request, R.id.include_tv_right)));

        request.findViewById(R.id.include_tv_right).performClick();
        // Submitting with no reason only raises a toast and sends nothing.
        waitForToast("请选择退款原因");
        chooseReason(request, 1);
        ((EditText) request.findViewById(R.id.et1)).setText("有两个坏了");
        pickPhotos(request, photo("a"), photo("b"));
        // 3 is the two picked photos plus the add cell that stays while more photos may be added.
        assertEquals(3, ((RecyclerView) request.findViewById(R.id.recycler)).getAdapter().getItemCount());
        request.findViewById(R.id.include_tv_right).performClick();
        waitForToast("退款申请成功");
        assertTrue(request.isFinishing());
        assertFalse(order.get().isFinishing());

        JsonObject refund = refunds().getAsJsonArray("records").get(0).getAsJsonObject();
        // The stored reason is the chosen reason's label with the note appended in full-width
        // parentheses.
        assertEquals("商品质量问题（有两个坏了）", refund.get("refundReason").getAsString());
        String[] urls = refund.get("picUrls").getAsString().split(",");
        assertEquals(2, urls.length);
        // The empty default is rejected by the length check below, so a missing domain cannot pass
        // the prefix test.
        String domain = AppPreferences.Companion.getString(PrefKeys.INSTANCE.qiniuDomainKey(), "");
        for (String url : urls) {
            assertTrue(url, url.startsWith(domain + "/") && domain.length() > 0);
            // Each URL must answer 200, which shows the photo was really uploaded and not merely
            // named.
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
        // The requested product is still on sale; once the seller delists it, the line says 已下架.
        assertEquals(View.GONE, refundOptions(orderDetails(2)).findViewById(R.id.rl).getVisibility());
        // After delisting, a freshly opened order screen must show the rl line; the earlier one
        // was opened before the change.
        StubServer.delist(8);
        assertEquals(View.VISIBLE, refundOptions(orderDetails(2)).findViewById(R.id.rl).getVisibility());
    }

    @Test
    public void refusedRequestStaysAndTheNextSubmitUploadsFromTheFirstPhotoAgain() throws Exception {
        ActivityController<OrderDetailsActivity> order = orderDetails(7); // its item has a pending request
        refundOptions(order).findViewById(R.id.rl1).performClick();
        RequestRefundActivity request = AppDriver.follow();
        AppDriver.waitFor(() -> "提交".equals(text(request, R.id.include_tv_right)));
        chooseReason(request, 0);
        pickPhotos(request, photo("d"));
        request.findViewById(R.id.include_tv_right).performClick();
        // The server refuses a second request while one is pending; the screen stays open so the
        // user can submit again.
        waitForToast("该商品已申请售后");
        assertFalse(request.isFinishing());

        // Cancels the pending request as another device would, leaving the same screen to resubmit
        // unchanged.
        api("order/cancelRefund", "orderRefundId=1");
        request.findViewById(R.id.include_tv_right).performClick();
        waitForToast("退款申请成功");
        JsonObject refund = refunds().getAsJsonArray("records").get(0).getAsJsonObject();
        // Exactly one URL: the retry stores the single photo once, not again on top of anything
        // from the refused attempt.
        assertEquals(1, refund.get("picUrls").getAsString().split(",").length);
    }

    @Test
    public void returnTakesTheCourierChosenFromTheSavedList() throws Exception {
        openMain(); // saves the couriers
        ActivityController<OrderDetailsActivity> order = orderDetails(3);
        Activity options = refundOptions(order);
        // Unlike order 2, order 3 offers the return option rl2.
        assertEquals(View.VISIBLE, options.findViewById(R.id.rl2).getVisibility());
        options.findViewById(R.id.rl2).performClick();
        RequestRefundActivity request = AppDriver.follow();
        AppDriver.waitFor(() -> "提交".equals(text(request, R.id.include_tv_right)));
        assertEquals("申请退款退货", text(request, R.id.include_tv_title));
        request.findViewById(R.id.include_tv_right).performClick();
        // With nothing filled in, one toast names all three missing fields: the reason, the
        // courier and the tracking number.
        waitForToast("请选择退款原因、物流公司填写物流单号");

        request.findViewById(R.id.tv8).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(request).getNextStartedActivityForResult();
        // The courier list is started for a result with request code 10015, which the result below
        // must echo.
        assertEquals(10015, ask.requestCode);
        ChooseLogisticsActivity choose = AppDriver.open(ask.intent);
        RecyclerView list = choose.findViewById(R.id.recycler);
        // All 8 couriers saved by openMain are listed before any filter is typed.
        assertEquals(8, list.getAdapter().getItemCount());
        EditText filter = choose.findViewById(R.id.et);
        filter.setText("'"); // a value in the query, not SQL
        assertEquals(0, list.getAdapter().getItemCount());
        filter.setText("通");
        // Idles so the filtered list is rebound before counting.
        AppDriver.idle();
        assertEquals(3, list.getAdapter().getItemCount()); // 圆通, 中通, 申通
        // Position 1 of the filtered list is 中通, following the order in the comment above.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(choose.isFinishing());
        assertFalse(request.isFinishing());
        // The chooser answers with result code 10016 rather than RESULT_OK; Robolectric delivers
        // no result on its own, so the next line hands it back to the request screen.
        assertEquals(10016, shadowOf(choose).getResultCode());
        shadowOf(request).receiveResult(ask.intent, 10016, shadowOf(choose).getResultIntent());
        assertEquals("中通快递", text(request, R.id.tv8));
        // The tag holds the courier's code while the text shows its name.
        assertEquals("ZTO", request.findViewById(R.id.tv8).getTag());

        chooseReason(request, 0);
        ((EditText) request.findViewById(R.id.et3)).setText("73100000001");
        request.findViewById(R.id.include_tv_right).performClick();
        waitForToast("退款申请成功");
        assertTrue(request.isFinishing());
        JsonObject refund = refunds().getAsJsonArray("records").get(0).getAsJsonObject();
        // Type 1 marks a return; the refund-only requests made through api below use type=0.
        assertEquals(1, refund.get("type").getAsInt());
        assertEquals("73100000001", refund.get("logisticsNum").getAsString());
    }

    @Test
    public void afterSaleListPagesAndOpensDetailsAndShop() throws Exception {
        // Each pass creates a request and cancels it by id i, so ids 2 to 22 follow the seed's
        // pending request with id 1; with it the list has 22 rows.
        for (int i = 2; i <= 22; i++) { // 21 closed applications besides the seed's pending one
            api("order/refundApply", "orderItemId=21&pics=&reasonId=1&type=0&reason=");
            api("order/cancelRefund", "orderRefundId=" + i);
        }
        Activity main = openMain();
        mainFragmentView(main, R.id.ll7).performClick();
        ActivityController<AfterSaleOrderActivity> list = start(AppDriver.nextStarted());
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // The first page holds 20 rows; loading more brings the remaining 2.
        AppDriver.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 20);
        ((SmartRefreshLayout) list.get().findViewById(R.id.refreshLayout)).autoLoadMore();
        AppDriver.waitFor(() -> rows.getAdapter().getItemCount() == 22);
        // Rows are newest first: row 0 is the last cancelled request and row 21 is the seed's
        // pending one.
        assertEquals("退款关闭", rowText(rows, 0, R.id.item_tv6));
        assertEquals("待审核", rowText(rows, 21, R.id.item_tv6));

        row(rows, 0).findViewById(R.id.item_ll01).performClick();
        Activity details = AppDriver.follow();
        assertEquals(RefundDetailsActivity.class, details.getClass());
        assertEquals("退款关闭", text(details, R.id.tv1));
        row(rows, 0).findViewById(R.id.item_ll).performClick();
        Intent shop = AppDriver.nextStarted();
        assertEquals(StoreDetailsActivity.class.getName(), shop.getComponent().getClassName());
        // The shop row opens the store of producer 2.
        assertEquals(2, shop.getIntExtra("producerId", 0));
    }

    @Test
    public void refundDetailsShowEachStatusAndCancelWhilePending() throws Exception {
        // These calls create requests 2, 3 and 4; 2 is agreed, 3 refused and 4 left pending beside
        // the seed's request 1.
        api("order/refundApply", "orderItemId=41&pics=&reasonId=2&type=0&reason=");
        StubServer.auditRefund(2, true);
        api("order/refundApply", "orderItemId=31&pics=&reasonId=2&type=0&reason=");
        StubServer.auditRefund(3, false);
        api("order/refundApply", "orderItemId=32&pics=&reasonId=2&type=0&reason=");
        ActivityController<AfterSaleOrderActivity> list = start(new Intent(RuntimeEnvironment.getApplication(), AfterSaleOrderActivity.class));
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // Newest first, the four rows are requests 4, 3, 2 and 1, which is why rows 1 and 2 show
        // the refused and agreed cases.
        AppDriver.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);

        Activity refused = details(rows, 1);
        assertEquals("退款失败", text(refused, R.id.tv1));
        // A refused request hides the card1 actions.
        assertEquals(View.GONE, refused.findViewById(R.id.card1).getVisibility());
        Activity agreed = details(rows, 2);
        assertEquals(View.GONE, agreed.findViewById(R.id.tv1).getVisibility());
        assertEquals(View.VISIBLE, agreed.findViewById(R.id.ll).getVisibility());
        assertTrue(text(agreed, R.id.tv9).length() > 0);

        Activity settled = details(rows, 0); // pending when opened, then the seller agrees
        assertEquals(View.VISIBLE, settled.findViewById(R.id.card1).getVisibility());
        // Agreed after the screen loaded, so the screen still offers cancel while the server has
        // already settled the request.
        StubServer.auditRefund(4, true);
        settled.findViewById(R.id.card2).performClick();
        waitForToast("该退款申请已处理");
        // A refused cancel keeps the details screen open.
        assertFalse(settled.isFinishing());

        Activity pending = details(rows, 3);
        assertEquals("待商家审核", text(pending, R.id.tv1));
        // Pausing the list first lets resume make the list load again, which is the only way row 3
        // can change below.
        list.pause();
        pending.findViewById(R.id.card2).performClick();
        waitForToast("取消退款申请成功");
        assertTrue(pending.isFinishing());
        list.resume();
        // After resuming, the cancelled seed request must show as 退款关闭.
        AppDriver.waitFor(() -> "退款关闭".equals(rowText(rows, 3, R.id.item_tv6)));
    }

    @Test
    public void logisticsDetailsShowTheTraceAndOpenTheOrder() throws Exception {
        ActivityController<OrderDetailsActivity> order = orderDetails(3);
        order.get().findViewById(R.id.tv_btn1).performClick(); // 查看物流
        Activity logistics = AppDriver.follow();
        assertEquals(LogisticsDetailsActivity.class, logistics.getClass());
        ViewGroup trace = logistics.findViewById(R.id.ll);
        // Trace entries arrive from a request, so the wait is for all 4 to be added.
        AppDriver.waitFor(() -> trace.getChildCount() == 4);
        assertTrue(text(trace.getChildAt(0), R.id.tv2).contains("快递员派送")); // newest first
        // The header counts order 3's items.
        assertEquals("共3件商品", text(logistics, R.id.tv1));
        logistics.findViewById(R.id.ll_top).performClick();
        Intent back = AppDriver.nextStarted();
        assertEquals(OrderDetailsActivity.class.getName(), back.getComponent().getClassName());
        // Tapping the header opens the order it belongs to, order 3.
        assertEquals(3, back.getIntExtra("orderId", 0));
    }

    @Test
    public void reviewWithUpToFivePhotosIsPublishedAndShowsUnderTheProduct() throws Exception {
        ActivityController<OrderDetailsActivity> order = orderDetails(4);
        order.get().findViewById(R.id.tv_btn2).performClick(); // 去评价
        ProductReviewActivity review = AppDriver.follow();
        ((ViewGroup) review.findViewById(R.id.ll)).getChildAt(3).performClick(); // four stars
        ((EditText) review.findViewById(R.id.et)).setText("很新鲜，下次再买");
        pickPhotos(review, photo("c"));
        // Six photos in all against a limit of five; the last is dropped.
        pickPhotos(review, photo("d"), photo("e"), photo("f"), photo("g"), photo("h")); // one more than may be added
        // At the limit the add cell disappears, so the 5 cells are all photos.
        assertEquals(5, ((RecyclerView) review.findViewById(R.id.recycler)).getAdapter().getItemCount()); // no add cell
        // Pausing the order lets its resume reload it and show the new 已完成 status.
        order.pause();
        review.findViewById(R.id.include_tv_right).performClick(); // 发布
        AppDriver.waitFor(review::isFinishing);
        ProductReviewActivity thanks = AppDriver.follow();
        assertEquals(View.VISIBLE, thanks.findViewById(R.id.ll_bottom).getVisibility());
        order.resume();
        AppDriver.waitFor(() -> "已完成".equals(text(order.get(), R.id.tv_status)));
        thanks.findViewById(R.id.card01).performClick(); // 返回订单
        assertTrue(thanks.isFinishing());
        // Returning to orders from the thanks screen also closes the order details that was open
        // beneath it.
        assertTrue(order.get().isFinishing());

        Activity product = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .putExtra("id", 3).putExtra("type", 0));
        AppDriver.waitFor(() -> AppDriver.texts(product).contains("赣南脐橙"));
        product.findViewById(R.id.tv_evaluation).performClick();
        AllEvaluationActivity all = AppDriver.follow();
        AppDriver.waitFor(() -> AppDriver.texts(all).contains("很新鲜，下次再买"));
        all.findViewById(R.id.tv03).performClick(); // 5 stars
        // The five-star filter hides the four-star review; the four-star filter brings it back.
        AppDriver.waitFor(() -> !AppDriver.texts(all).contains("很新鲜，下次再买"));
        all.findViewById(R.id.tv04).performClick(); // 4 stars
        AppDriver.waitFor(() -> AppDriver.texts(all).contains("很新鲜，下次再买"));
        String pics = JsonParser.parseString(get("goods/getCommentsByProductId?limit=20&pages=1&productId=3&type=ALL"))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("records").get(0).getAsJsonObject()
                .get("picUrls").getAsString();
        // All five photos were uploaded and stored under the upload domain.
        assertEquals(5, pics.split(",").length);
        assertTrue(pics, pics.startsWith(AppPreferences.Companion.getString(PrefKeys.INSTANCE.qiniuDomainKey(), "") + "/"));
    }

    @Test
    public void aReviewThatFailedIsPublishedWithEveryPhotoWhenTriedAgain() throws Exception {
        // Order 3 is not received yet, so the server refuses its review until it is.
        ProductReviewActivity review = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ProductReviewActivity.class)
                .putExtra("type", 0).putExtra("img", "").putExtra("orderId", 3).putExtra("productId", 20));
        pickPhotos(review, photo("a"), photo("b"));
        // failing sends the tap's requests to a server that answers 500, handling them on this
        // thread before going on.
        AppDriver.failing(() -> review.findViewById(R.id.include_tv_right).performClick());
        // After the failure the loading overlay must be gone, or the screen could not be used to
        // retry.
        assertNull("the loading page comes down when the upload token fails", review.findViewById(R.id.load_rl));
        review.findViewById(R.id.include_tv_right).performClick();
        // With a working server the review is refused until the order is received.
        waitForToast("该订单不能评价");
        // Confirming receipt through the server makes order 3 reviewable for the next submit.
        api("order/confirmReceipt", "orderId=3");
        review.findViewById(R.id.include_tv_right).performClick();
        AppDriver.waitFor(review::isFinishing);
        String pics = JsonParser.parseString(get("goods/getCommentsByProductId?limit=20&pages=1&productId=20&type=ALL"))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("records").get(0).getAsJsonObject()
                .get("picUrls").getAsString();
        // Both photos are stored after two failed submits: none lost and none doubled.
        assertEquals(2, pics.split(",").length);
    }

    @Test
    public void refundOptionsOpenedWithoutALineOpenNoProduct() throws Exception {
        Activity options = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), AfterSaleRefundActivity.class));
        // Drains any Intents started while opening, so the check below sees only what the tap
        // starts.
        while (AppDriver.nextStarted() != null) { }
        options.findViewById(R.id.ll_sp).performClick();
        // Opened with no order line, the product row starts nothing.
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void backToOrdersFromTheThanksKeepsTheMainScreenWhenNoOrderDetailsIsOpen() throws Exception {
        Activity main = openMain();
        // as the order list's 去评价 opens it
        ProductReviewActivity review = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ProductReviewActivity.class)
                .putExtra("type", 0).putExtra("img", "").putExtra("orderId", 4).putExtra("productId", 3));
        review.findViewById(R.id.include_tv_right).performClick();
        AppDriver.waitFor(review::isFinishing);
        ProductReviewActivity thanks = AppDriver.follow();
        thanks.findViewById(R.id.card01).performClick();
        assertTrue(thanks.isFinishing());
        // With no order details screen open, returning to orders closes only the thanks screen and
        // the main screen stays.
        assertFalse(main.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static Activity openMain() throws Exception {
        Activity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // MainActivity saves the courier list in the background; the flag in preferences shows it
        // is done, and the return test relies on it.
        AppDriver.waitFor(() -> AppPreferences.Companion.getBoolean(PrefKeys.INSTANCE.logisticsSavedKey(), false));
        return main;
    }

    private static View mainFragmentView(Activity main, int id) {
        main.findViewById(R.id.ll4).performClick(); // 我的
        // Idles so the fragment switch commits before the fragments are searched.
        AppDriver.idle();
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) return f.getView().findViewById(id);
        }
        // Fails the test when the 我的 tab did not show MainFragment.
        throw new AssertionError("no MainFragment");
    }

    /** A screen with its controller, so a test can pause and resume it as Android does around the next screen. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // setup() creates, starts and resumes the screen; the controller is returned so the test
        // can pause and resume it later.
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        AppDriver.idle();
        return controller;
    }

    private static ActivityController<OrderDetailsActivity> orderDetails(int orderId) throws Exception {
        ActivityController<OrderDetailsActivity> order = start(new Intent(RuntimeEnvironment.getApplication(),
                OrderDetailsActivity.class).putExtra("orderId", orderId));
        ViewGroup items = order.get().findViewById(R.id.ll_items);
        // Order lines come from a request, so this waits until at least one line is added.
        AppDriver.waitFor(() -> items.getChildCount() > 0);
        return order;
    }

    /** Taps 申请退款 on the order's first line and opens the refund options it starts. */
    private static Activity refundOptions(ActivityController<OrderDetailsActivity> order) throws Exception {
        // Only the first order line is used; callers pick orders whose first line is the one under
        // test.
        firstItem(order.get()).findViewById(R.id.item_refund).performClick();
        return AppDriver.follow();
    }

    private static View firstItem(Activity order) {
        return ((ViewGroup) order.findViewById(R.id.ll_items)).getChildAt(0);
    }

    private static View row(RecyclerView rows, int position) {
        // A RecyclerView binds only rows near the viewport, so the row is scrolled in and laid out
        // before its view holder is looked up.
        rows.scrollToPosition(position);
        AppDriver.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView rows, int position, int id) {
        return text(row(rows, position), id);
    }

    private static Activity details(RecyclerView rows, int position) throws Exception {
        // The item_card2 area of a row opens that request's details.
        row(rows, position).findViewById(R.id.item_card2).performClick();
        return AppDriver.follow();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Compares with the latest toast only, so an earlier toast with the same text is not
        // enough when a newer one follows.
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the reason sheet, ticks a reason by its row (the code's numeric id) and closes the sheet. */
    private static void chooseReason(Activity request, int index) {
        request.findViewById(R.id.rl).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup reasons = sheet.findViewById(R.id.pop_ll);
        // The index counts rows in the sheet from 0.
        View reason = reasons.getChildAt(index);
        reason.findViewById(2131165346).performClick();
        sheet.findViewById(R.id.pop_del).performClick();
        // The chosen reason's label must now show on the request screen.
        assertEquals(text(reason, R.id.item_tv), text(request, R.id.tv5));
    }

    /** Taps the add cell and answers the picker it starts with these pictures. */
    private static void pickPhotos(Activity screen, Uri... uris) {
        RecyclerView grid = screen.findViewById(R.id.recycler);
        AppDriver.idle();
        // The last cell is the add cell while the limit is not reached.
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.item_rl).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is started with request code 1000 as an ACTION_GET_CONTENT Intent.
        assertEquals(1000, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ClipData clip = ClipData.newRawUri("", uris[0]);
        // Further photos go into the same ClipData as extra items; at least one URI must be given,
        // since uris[0] is read unconditionally.
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Returns the pictures as a RESULT_OK answer to the pick request, as a multi-select picker
        // would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        AppDriver.idle();
    }

    private static Uri photo(String name) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // One pixel is coloured so the image is not uniform.
        image.setRGB(3, 4, 0xff8800);
        // Each name gives its own file in the cache directory, so reusing a name overwrites the
        // earlier picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    private static JsonObject refunds() throws Exception {
        // Reads the first page of 20 refund requests and returns its data object, whose records
        // hold the newest first.
        return JsonParser.parseString(get("order/orderRefundPageList?limit=20&pages=1")).getAsJsonObject().getAsJsonObject("data");
    }

    /** The seller's or another device's call to the server, as the logged-in user. */
    private static String api(String path, String form) throws Exception {
        HttpURLConnection c = connect(path);
        // The form goes in the request body, which makes this a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String body = read(c);
        // The JSON body's code must be 200; the body is the failure message, so a server refusal
        // shows its reason.
        assertEquals(body, 200, JsonParser.parseString(body).getAsJsonObject().get("code").getAsInt());
        return body;
    }

    private static String get(String path) throws Exception {
        return read(connect(path));
    }

    private static HttpURLConnection connect(String path) throws Exception {
        // Every path is relative to the stub's base URL plus api/v1/.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + "api/v1/" + path).openConnection();
        // The token saved by login identifies the user, so these calls act as the logged-in user.
        c.setRequestProperty("token", AppPreferences.Companion.getString(PrefKeys.INSTANCE.tokenKey(), ""));
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            // getInputStream throws for an HTTP error status, so an error answer fails the test
            // here.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
