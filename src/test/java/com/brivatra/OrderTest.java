/*
 * Robolectric tests drive the app's cart, order list, order details and payment screens against
 * StubServer, clicking views and checking texts, totals, toasts and the extras of started Intents.
 * Before each test, setUp starts the server through AppDriver, keeps the application and logs in;
 * tests that pay first set a pay password through PaymentPwdActivity with type 2. The private
 * helpers find the fragment on screen, build rows straight from a RecyclerView's adapter, join
 * texts, wait for dialogs and toasts, and drain started Intents until one of a given class
 * appears. Answers from the server come asynchronously, so results are awaited with
 * AppDriver.waitFor rather than asserted at once.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatra.app.BaseApp;
import com.brivatra.entity.OrderDetailsModel;
import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.AfterSaleRefundActivity;
import com.brivatra.ui.LogisticsDetailsActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.MyOrderActivity;
import com.brivatra.ui.OrderDetailsActivity;
import com.brivatra.ui.PaymentPwdActivity;
import com.brivatra.ui.PaymentResultActivity;
import com.brivatra.ui.ProductDetailsActivity;
import com.brivatra.ui.ProductReviewActivity;
import com.brivatra.ui.fragment.ShoppingCartFragment;
import com.brivatra.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart, orders, order details and payment. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    static final String ME = "13800138000";

    /**
     * The Robolectric application, used as the Context of every Intent these tests build.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test: the server comes up first, then the logged-in session that every
        // test here relies on.
        AppDriver.server();
        app = RuntimeEnvironment.getApplication();
        AppDriver.login();
    }

    // ------------------------------------------------------------------ helpers

    private void setPayPassword() throws Exception {
        // Sets the pay password the tests later type: 123456 pays, while 654321 is refused with a
        // wrong-password toast.
        AppDriver.setPayPassword(AppDriver.open(new Intent(app, PaymentPwdActivity.class).putExtra("type", 2)));
    }

    private MyOrderActivity orders(int index) throws Exception {
        // The tests pass 1, 2 and 3 for the tabs whose rows read 待付款, 待发货 and 待收货.
        return AppDriver.open(new Intent(app, MyOrderActivity.class).putExtra("index", index));
    }

    /** The view of the fragment shown (added and not hidden) among these. */
    private static View shown(List<Fragment> fragments) {
        // Returns the first fragment in list order that is added, not hidden and has a view, so
        // tabs kept in the manager but hidden are skipped; finding none fails the test.
        for (Fragment f : fragments) {
            if (f.isAdded() && !f.isHidden() && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no list shown");
    }

    private static RecyclerView orderList(FragmentActivity a) {
        // Looking up recycler only in the shown tab avoids matching a hidden tab's list that has
        // the same id.
        return shown(a.getSupportFragmentManager().getFragments()).findViewById(R.id.recycler);
    }

    private static ShoppingCartFragment cart(FragmentActivity main) {
        // The cart is found by type among the main screen's fragments; the test fails if its tab
        // was never added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShoppingCartFragment) return (ShoppingCartFragment) f;
        }
        throw new AssertionError("no cart tab");
    }

    /** The cart tab shown: its list, settle bar and empty view. */
    private static View cartTab(FragmentActivity main) {
        // The currency tabs are child fragments of ShoppingCartFragment, so the shown one holds
        // the list, total, settle and delete views of the currency in view.
        return shown(cart(main).getChildFragmentManager().getFragments());
    }

    private static int count(RecyclerView rv) {
        // A list with no adapter yet counts as empty, so waitFor can poll before the first load
        // has answered.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The row at this position, as its adapter builds and binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View row(RecyclerView rv, int position) {
        // Builds and binds a fresh holder instead of reading laid-out children, so rows off screen
        // or not yet drawn can be reached and clicked. Each call makes a new view, which is why
        // the tests call row again after each change rather than reuse an earlier one.
        RecyclerView.Adapter adapter = rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Every text under a view, shown or not, joined by " | ". */
    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        // Depth first: a TextView's own text, EditText included, comes before its children's, and
        // each adds a trailing " | ", so a row of "a" then "b" reads "a | b | ".
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private static String text(View root, int id) {
        // Fails with an exception when the id is missing or does not name a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void toast(String expected) {
        // Only the latest toast counts: an earlier toast with this text no longer matches once a
        // later one has replaced it.
        AppDriver.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog on screen once it holds this view. */
    private static Dialog dialogWith(int id) {
        // Requiring the id tells apart dialogs shown one after another, such as the pay-method
        // choice and the password popup that follows it.
        AppDriver.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Types the pay password into the password popup and confirms it. */
    private static void enterPassword(String password) {
        // Waiting for pop_et lets this work whether the popup comes at once or after a pay-method
        // choice.
        Dialog popup = dialogWith(R.id.pop_et);
        ((EditText) popup.findViewById(R.id.pop_et)).setText(password);
        popup.findViewById(R.id.pop_btn_next).performClick();
    }

    /** Waits until the app starts a screen of this class, dropping any others started before it. */
    private static Intent started(Class<?> cls) {
        // A one-element array lets the lambda hand its match out, since locals captured by a
        // lambda must be effectively final.
        Intent[] found = new Intent[1];
        AppDriver.waitFor(() -> {
            // Each poll drains every Intent started so far; those of other classes are consumed
            // and cannot be seen by a later call.
            for (Intent i = AppDriver.nextStarted(); i != null; i = AppDriver.nextStarted()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // ------------------------------------------------------------------ cart

    @Test
    public void cartSettlesTheCheckedLineIntoAnOrderThatTheWalletPaysAndThatThenWaitsToShip() throws Exception {
        // Set first because the wallet payment below ends in the password popup.
        setPayPassword();
        // Built through a controller rather than AppDriver.open so that pause and resume later can
        // bring the cart back to the front.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = home.get();
        // ll3 in the bottom bar brings up the cart; idle runs before the tab is looked up.
        main.findViewById(R.id.ll3).performClick();
        AppDriver.idle();
        View tab = cartTab(main);
        RecyclerView list = tab.findViewById(R.id.recycler);
        // The ¥ goods of three shops, the newest line first; the apples (2 x ¥39.9) come last.
        AppDriver.waitFor(() -> count(list) == 3);
        // Position 2 is the apples line; checking it gives the total 2 x 39.9 = 79.8.
        View apples = row(list, 2);
        assertEquals("烟台红富士苹果 5斤装", text(apples, R.id.item_tv02));
        apples.findViewById(R.id.item_img02).performClick();
        assertEquals("合计：¥79.8", text(tab, R.id.tv_total));

        // Settling opens the pay-method choice; its pop_ll1 entry leads to the password popup.
        tab.findViewById(R.id.card_settle).performClick();
        dialogWith(R.id.pop_ll1).findViewById(R.id.pop_ll1).performClick();
        enterPassword("123456");
        // The result screen gets its title and amount as extras, and opening it shows that amount.
        Intent result = started(PaymentResultActivity.class);
        assertEquals("支付成功", result.getStringExtra("title"));
        assertEquals("¥79.8", result.getStringExtra("pay"));
        Activity shown = AppDriver.open(result);
        assertEquals("¥79.8", text(shown, R.id.tv));

        // Back on the cart, the ordered line has left it.
        home.pause().resume();
        // The cart reloads on resume: three lines become two.
        AppDriver.waitFor(() -> count(list) == 2);

        // The new order heads the three rows on tab 2, its text carrying the status, the product
        // and the quantity X2.
        RecyclerView waitSend = orderList(orders(2));
        AppDriver.waitFor(() -> count(waitSend) == 3);
        String newest = texts(row(waitSend, 0));
        assertTrue(newest, newest.contains("待发货") && newest.contains("烟台红富士苹果 5斤装") && newest.contains("X2"));
    }

    @Test
    public void cartChecksLinesChangesQuantityDeletesInManageModeAndShowsItsEmptyView() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = home.get();
        main.findViewById(R.id.ll3).performClick();
        AppDriver.idle();
        View tab = cartTab(main);
        RecyclerView list = tab.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(list) == 3);
        // With nothing checked, settling is refused with a toast.
        tab.findViewById(R.id.card_settle).performClick();
        toast("请选择要结算的商品");

        // The shop's check checks its line, and checking again unchecks it.
        row(list, 0).findViewById(R.id.item_img).performClick();
        assertEquals("合计：¥199.0", text(tab, R.id.tv_total));
        // The line's own check toggles it off, giving 0.0; the next click checks it again so that
        // "+" acts on a checked line: 2 x 199.0 = 398.0.
        row(list, 0).findViewById(R.id.item_img02).performClick();
        assertEquals("合计：¥0.0", text(tab, R.id.tv_total));
        row(list, 0).findViewById(R.id.item_img02).performClick();
        // "+" raises the quantity, the total follows and the server keeps it.
        row(list, 0).findViewById(R.id.item_tv05).performClick();
        assertEquals("合计：¥398.0", text(tab, R.id.tv_total));
        com.scwang.smartrefresh.layout.SmartRefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        // autoRefresh runs on every poll so the list is fetched again until the quantity 2 kept by
        // the server shows in the line's field.
        AppDriver.waitFor(() -> {
            refresh.autoRefresh();
            return count(list) == 3 && "2".equals(text(row(list, 0), R.id.item_et));
        });

        // A line opens its product; adding it to the cart there shows on the way back.
        ((ViewGroup) row(list, 0).findViewById(R.id.item_ll)).getChildAt(0).findViewById(R.id.item_ll02).performClick();
        Intent product = started(ProductDetailsActivity.class);
        assertEquals(20, product.getIntExtra("id", 0));
        ProductDetailsActivity details = AppDriver.open(product);
        AppDriver.waitFor(() -> "蓝牙耳机".equals(text(details, R.id.tv_name)));
        // Adding the same product raises the line from 2 to 3, visible once the cart reloads on
        // resume.
        details.findViewById(R.id.tv_cart).performClick();
        toast("加入购物车成功");
        home.pause().resume();
        AppDriver.waitFor(() -> "3".equals(text(row(list, 0), R.id.item_et)));

        // 管理: select all and delete empties the ¥ cart.
        TextView manage = cart(main).getView().findViewById(R.id.tv_right);
        assertEquals(View.VISIBLE, manage.getVisibility());
        // Manage mode swaps the settle button for delete and retitles the toggle 完成.
        manage.performClick();
        assertEquals("完成", manage.getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.card_delete).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.card_settle).getVisibility());
        // ll_all checks every line, so delete leaves the tab empty and its empty text appears.
        tab.findViewById(R.id.ll_all).performClick();
        tab.findViewById(R.id.card_delete).performClick();
        toast("删除成功");
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("购物车还是空的"));
        assertEquals(View.GONE, manage.getVisibility());

        // The bear-paw tab lists its own goods.
        cart(main).getView().findViewById(R.id.card2).performClick();
        AppDriver.idle();
        RecyclerView bearPaw = cartTab(main).findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(bearPaw) == 1);
        assertEquals("99熊掌", text(row(bearPaw, 0), R.id.item_tv03));
    }

    @Test
    public void theBearPawTabSettlesAllItsGoodsWithThePayPasswordAlone() throws Exception {
        setPayPassword();
        // Opened without a controller, since this test never pauses the screen.
        MainActivity main = AppDriver.open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.ll3).performClick();
        AppDriver.idle();
        cart(main).getView().findViewById(R.id.card2).performClick();
        AppDriver.idle();
        View tab = cartTab(main);
        RecyclerView list = tab.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(list) == 1);
        // Checking all gives 99 熊掌; this currency skips the pay-method choice and asks for the
        // password at once.
        tab.findViewById(R.id.ll_all).performClick();
        assertEquals("合计：99熊掌", text(tab, R.id.tv_total));
        tab.findViewById(R.id.card_settle).performClick();
        enterPassword("123456");
        assertEquals("99熊掌", started(PaymentResultActivity.class).getStringExtra("pay"));
    }

    // ------------------------------------------------------------------ buy now and payment

    @Test
    public void buyNowOrdersTheProductARejectedPasswordLeavesItUnpaidAndTheListPaysItInBearPaws() throws Exception {
        setPayPassword();
        // Product 30 with type 1 is priced in 熊掌, 69 of them, as the awaited price text shows.
        ProductDetailsActivity details = AppDriver.open(new Intent(app, ProductDetailsActivity.class)
                .putExtra("id", 30).putExtra("type", 1));
        AppDriver.waitFor(() -> "69熊掌".equals(text(details, R.id.tv_price)));
        details.findViewById(R.id.tv_buy).performClick();
        // Bear-paw goods go straight to the password.
        enterPassword("654321");
        // The refused password leaves the order placed but unpaid, so it shows on tab 1.
        toast("支付密码错误");

        RecyclerView waitPay = orderList(orders(1));
        // The new order comes first, above the one waiting order the server already holds.
        AppDriver.waitFor(() -> count(waitPay) == 2);
        View order = row(waitPay, 0);
        assertTrue(texts(order), texts(order).contains("东北有机大米 5kg"));
        // item_tv6 is the row's pay button; with the right password the order leaves the list, two
        // rows becoming one.
        order.findViewById(R.id.item_tv6).performClick();
        enterPassword("123456");
        assertEquals("69熊掌", started(PaymentResultActivity.class).getStringExtra("pay"));
        AppDriver.waitFor(() -> count(waitPay) == 1);
    }

    @Test
    public void aWaitingOrderStaysUnpaidWhenAlipayAnswersAndIsPaidWhenWeChatReportsPaid() throws Exception {
        // Built through a controller so that pause and resume can bring the order list back later.
        ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class,
                new Intent(app, MyOrderActivity.class).putExtra("index", 1)).setup();
        RecyclerView waitPay = orderList(screen.get());
        AppDriver.waitFor(() -> count(waitPay) == 1);

        // pop_ll3 ends in the failure toast and starts no screen, so the order stays waiting.
        row(waitPay, 0).findViewById(R.id.item_tv6).performClick();
        dialogWith(R.id.pop_ll3).findViewById(R.id.pop_ll3).performClick();
        toast("支付失败");
        assertNull(AppDriver.nextStarted());

        // WeChat: the pay request marks BaseApp.baseValue 100; WeChat pays, tells the server, and
        // answers through WXPayEntryActivity.
        BaseApp.Companion.setBaseValue(-1);
        row(waitPay, 0).findViewById(R.id.item_tv6).performClick();
        dialogWith(R.id.pop_ll2).findViewById(R.id.pop_ll2).performClick();
        AppDriver.waitFor(() -> BaseApp.Companion.getBaseValue() == 100);
        // StubServer marks the last payment number as paid before the answer arrives, so the
        // reload on resume finds the order paid.
        assertTrue(StubServer.completePayment(StubServer.lastPaymentNo()));
        // errCode 0 is written into the bundle that becomes the answer's extras.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // WeChat's answer as the SDK's handleIntent accepts it: its token, package and the SDK's own checksum.
        String content = "weixin://sendresp";
        Activity entry = AppDriver.open(new Intent(app, WXPayEntryActivity.class).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm")));
        // Handling the answer finishes the entry screen and sets baseValue back to 0.
        assertTrue(entry.isFinishing());
        assertEquals(0, BaseApp.Companion.getBaseValue());

        // On resume the order screen starts the result with ¥79.8 and reloads its list, which no
        // longer holds the order.
        screen.pause().resume();
        assertEquals("¥79.8", started(PaymentResultActivity.class).getStringExtra("pay"));
        AppDriver.waitFor(() -> count(waitPay) == 0);
    }

    // ------------------------------------------------------------------ my orders

    @Test
    public void myOrdersOpenOnTheIndexTabAndCancellingMovesTheOrderToClosed() throws Exception {
        MyOrderActivity screen = orders(1);
        RecyclerView waitPay = orderList(screen);
        // The one waiting order shows its status, item_tv5 to cancel and item_tv6 to pay.
        AppDriver.waitFor(() -> count(waitPay) == 1);
        View order = row(waitPay, 0);
        assertEquals("待付款", text(order, R.id.item_tv2));
        assertEquals("取消订单", text(order, R.id.item_tv5));
        assertEquals("去付款", text(order, R.id.item_tv6));

        order.findViewById(R.id.item_tv5).performClick();
        // pop_tv3 confirms the cancel; the tab then shows its empty text.
        dialogWith(R.id.pop_tv3).findViewById(R.id.pop_tv3).performClick();
        toast("订单已取消");
        AppDriver.waitFor(() -> AppDriver.texts(screen).contains("还没有订单哦"));

        ((ViewGroup) screen.findViewById(R.id.ll)).getChildAt(0).performClick();
        AppDriver.idle();
        RecyclerView all = orderList(screen);
        AppDriver.waitFor(() -> count(all) == 8);
        assertTrue(texts(row(all, 7)).contains("交易关闭"));
        // A row that showed a finished order and is bound again to one awaiting receipt shows 确认收货 again.
        RecyclerView.ViewHolder reused = all.getAdapter().createViewHolder(all, 0);
        for (String status : new String[] {"已完成", "待收货"}) {
            int position = 0;
            while (!text(row(all, position), R.id.item_tv2).equals(status)) position++;
            all.getAdapter().bindViewHolder(reused, position);
        }
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.item_tv6).getVisibility());
    }

    @Test
    public void aShippedOrderConfirmedMovesToWaitCommentWithItsLogisticsDetailsAndReviewOpeners() throws Exception {
        MyOrderActivity screen = orders(3);
        RecyclerView waitReceipt = orderList(screen);
        AppDriver.waitFor(() -> count(waitReceipt) == 1);
        View order = row(waitReceipt, 0);
        assertEquals("待收货", text(order, R.id.item_tv2));

        // On this tab item_tv5 opens logistics with the tracking number, order id 3 and a
        // two-entry list.
        order.findViewById(R.id.item_tv5).performClick();
        Intent logistics = started(LogisticsDetailsActivity.class);
        assertEquals("SF1402345678901", logistics.getStringExtra("logisticsNum"));
        assertEquals(3, logistics.getIntExtra("orderId", 0));
        assertEquals(2, ((List<?>) logistics.getSerializableExtra("model")).size());
        // item_ll1, the row body, opens the details of order 3.
        order.findViewById(R.id.item_ll1).performClick();
        assertEquals(3, started(OrderDetailsActivity.class).getIntExtra("orderId", 0));

        // Confirming receipt asks for the pay password in the same popup as payment.
        order.findViewById(R.id.item_tv6).performClick();
        enterPassword("000000");
        toast("确认收货成功");
        // StubServer.lastQuery returns null here: the call had no query string.
        assertNull("the password travels in the body, not the address", StubServer.lastQuery("order/confirmReceipt"));
        AppDriver.waitFor(() -> count(waitReceipt) == 0);

        ((ViewGroup) screen.findViewById(R.id.ll)).getChildAt(4).performClick();
        AppDriver.idle();
        RecyclerView waitComment = orderList(screen);
        AppDriver.waitFor(() -> count(waitComment) == 2);
        View confirmed = row(waitComment, 1);
        assertEquals("待评价", text(confirmed, R.id.item_tv2));
        // Its two products are reviewed one by one from the order's details.
        confirmed.findViewById(R.id.item_tv6).performClick();
        assertEquals(3, started(OrderDetailsActivity.class).getIntExtra("orderId", 0));
        row(waitComment, 0).findViewById(R.id.item_tv6).performClick();
        Intent review = started(ProductReviewActivity.class);
        assertEquals(4, review.getIntExtra("orderId", 0));
        assertEquals(3, review.getIntExtra("productId", 0));
        assertEquals(0, review.getIntExtra("type", -1));
        assertTrue(review.getStringExtra("img").length() > 0);
    }

    // ------------------------------------------------------------------ order details

    @Test
    public void orderDetailsShowThePaidOrderWithARefundOpenerAndCancelAWaitingOne() throws Exception {
        // Order 2 is paid and not shipped: one button, the second hidden.
        OrderDetailsActivity paid = AppDriver.open(new Intent(app, OrderDetailsActivity.class).putExtra("orderId", 2));
        AppDriver.waitFor(() -> "待发货".equals(text(paid, R.id.tv_status)));
        assertEquals("张小明", text(paid, R.id.tv_name));
        assertEquals("广东省广州市天河区体育西路100号", text(paid, R.id.tv_address));
        assertEquals("联系商家", text(paid, R.id.tv_btn1));
        assertEquals(View.GONE, paid.findViewById(R.id.tv_btn2).getVisibility());
        View item = ((ViewGroup) paid.findViewById(R.id.ll_items)).getChildAt(0);
        assertEquals("西湖龙井 250g", text(item, R.id.item_tv1));
        assertEquals("¥298.0", text(item, R.id.item_tv2));

        // The refund opener passes the whole item, the shop name as shown, producer 2 and type 1.
        item.findViewById(R.id.item_refund).performClick();
        Intent refund = started(AfterSaleRefundActivity.class);
        assertEquals("西湖龙井 250g", ((OrderDetailsModel.OrderItemsBean) refund.getSerializableExtra("model")).getProductName());
        assertEquals(text(paid, R.id.tv_shop), refund.getStringExtra("shopName"));
        assertEquals(2, refund.getIntExtra("producerId", 0));
        assertEquals(1, refund.getIntExtra("type", 0));

        // Order 1 waits for payment: no refund opener on its lines, and tv_btn1 cancels it through
        // the confirm dialog.
        OrderDetailsActivity waiting = AppDriver.open(new Intent(app, OrderDetailsActivity.class).putExtra("orderId", 1));
        AppDriver.waitFor(() -> "待付款".equals(text(waiting, R.id.tv_status)));
        View line = ((ViewGroup) waiting.findViewById(R.id.ll_items)).getChildAt(0);
        assertEquals(View.GONE, line.findViewById(R.id.item_refund).getVisibility());
        waiting.findViewById(R.id.tv_btn1).performClick();
        dialogWith(R.id.pop_tv3).findViewById(R.id.pop_tv3).performClick();
        AppDriver.waitFor(() -> "交易关闭".equals(text(waiting, R.id.tv_status)));
        // Once closed the button bar is hidden and no refund text remains.
        assertEquals(View.GONE, waiting.findViewById(R.id.ll_btn).getVisibility());
        assertFalse(AppDriver.texts(waiting).contains("申请退款"));
    }

    @Test
    public void orderDetailsOfAShippedOrderOpenItsLogisticsConfirmReceiptAndReviewEachProduct() throws Exception {
        // Built through a controller so each review can be followed by a resume that reloads the
        // details.
        ActivityController<OrderDetailsActivity> screen = Robolectric.buildActivity(OrderDetailsActivity.class,
                new Intent(app, OrderDetailsActivity.class).putExtra("orderId", 3)).setup();
        OrderDetailsActivity details = screen.get();
        AppDriver.waitFor(() -> "待收货".equals(text(details, R.id.tv_status)));
        assertEquals("查看物流", text(details, R.id.tv_btn1));
        details.findViewById(R.id.tv_btn1).performClick();
        Intent logistics = started(LogisticsDetailsActivity.class);
        assertEquals("SF1402345678901", logistics.getStringExtra("logisticsNum"));
        assertEquals(2, ((List<?>) logistics.getSerializableExtra("model")).size());

        assertEquals("确认收货", text(details, R.id.tv_btn2));
        details.findViewById(R.id.tv_btn2).performClick();
        enterPassword("000000");
        AppDriver.waitFor(() -> "待评价".equals(text(details, R.id.tv_status)));
        assertEquals("去评价", text(details, R.id.tv_btn2));
        // Each click on 去评价 opens the next product still to review, 20 then 18; publishing
        // finishes that screen, and the resume reloads the details until the loading view is gone,
        // after which the status reads 已完成.
        for (int product : new int[] {20, 18}) {
            details.findViewById(R.id.tv_btn2).performClick();
            Intent review = started(ProductReviewActivity.class);
            assertEquals(3, review.getIntExtra("orderId", 0));
            assertEquals(product, review.getIntExtra("productId", 0));
            Activity publish = AppDriver.open(review);
            publish.findViewById(R.id.include_tv_right).performClick();
            AppDriver.waitFor(publish::isFinishing);
            screen.pause().resume();
            AppDriver.waitFor(() -> details.findViewById(R.id.load_rl) == null);
        }
        assertEquals("已完成", text(details, R.id.tv_status));
    }
}
