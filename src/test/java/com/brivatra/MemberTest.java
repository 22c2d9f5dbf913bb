/*
 * Covers buying a membership with WeChat Pay and with Alipay, the promotion code with its QR link,
 * sharing and saving the share card, the invited members, agents, and the message list. WeChat is
 * replaced by a dynamic proxy on the app's IWXAPI: requests are recorded, and replies are sent the
 * way WeChat sends them, through MMessageActV2 to the app's entry screens. Screens that must react
 * to such a reply run under an ActivityController, so they can be paused while WeChat is in front
 * and resumed after. The stub server confirms payments on request, and a preset PayTask result
 * stands for Alipay's answer.
 */
package com.brivatra;

import static com.brivatra.WalletTest.fromMine;
import static com.brivatra.WalletTest.text;
import static com.brivatra.WalletTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alipay.sdk.app.PayTask;
import com.brivatra.app.BaseApp;
import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.MyMemberActivity;
import com.brivatra.ui.MyMembersActivity;
import com.brivatra.ui.PromotionCodeActivity;
import com.brivatra.ui.WebViewActivity;
import com.brivatra.wxapi.WXEntryActivity;
import com.brivatra.wxapi.WXPayEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /** What the app hands WeChat; WeChat counts as installed, everything else goes to the real SDK object. */
    private final List<Object> sentToWeChat = new ArrayList<>();

    /**
     * Swaps the app's IWXAPI for a proxy, so tests call it before opening the screen that uses
     * WeChat. Only sendReq and isWXAppInstalled are answered here; every other call is forwarded
     * to the real object by reflection.
     */
    private void weChatInstalled() {
        IWXAPI real = BaseApp.Companion.getApi();
        BaseApp.Companion.setApi((IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendReq": sentToWeChat.add(args[0]); return true;
                        case "isWXAppInstalled": return true;
                        default: return method.invoke(real, args);
                    }
                }));
    }

    /**
     * Fails if nothing has been sent yet, which is why callers wait for sentToWeChat first.
     */
    private Object lastSent() {
        return sentToWeChat.get(sentToWeChat.size() - 1);
    }

    /** WeChat answers the way its app does: the response goes to the app's entry screen, which hands it on and closes. */
    private static void weChatAnswers(Class<? extends Activity> entry, BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        // The response travels as a bundle with WeChat's token key, addressed to the entry
        // screen's class with a weixin URI carrying the app id.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + BaseApp.Companion.getWxAppId();
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // The entry screen must be finishing once it has handed the response on.
        assertTrue(AppDriver.follow().isFinishing());
    }

    private static <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
        // setup runs the screen to resumed; the controller is returned so tests can pause and
        // resume it around a WeChat reply.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        AppDriver.idle();
        return c;
    }

    private static LinearLayout cards(Activity member, int count) {
        LinearLayout ll = member.findViewById(R.id.ll);
        // A user without a membership sees 3 cards, and after buying sees 1; waiting for the exact
        // count rules out a list that is still loading.
        AppDriver.waitFor(() -> ll.getChildCount() == count);
        return ll;
    }

    private static Dialog buy(LinearLayout cards, int row) {
        // item_tv3 on a card opens the payment choice: pop_ll2 pays with WeChat, pop_ll3 with
        // Alipay.
        cards.getChildAt(row).findViewById(R.id.item_tv3).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void membershipShowsTheUserAndTheCardsAndTheirPrivileges() throws Exception {
        AppDriver.server();
        AppDriver.login();
        Activity member = AppDriver.open(fromMine(R.id.rl_vip));
        LinearLayout cards = cards(member, 3);
        assertEquals("开通会员", text(member, R.id.include_tv_title));
        assertEquals("小明", text(member, R.id.tv1));
        // AppDriver.texts joins the screen's texts with " | ", so this checks a card's name, price
        // and button in order.
        assertTrue(AppDriver.texts(member), AppDriver.texts(member).contains("白银会员 | 仅需99元 | 立即开通"));
        // item_tv4 on the third card opens its privileges dialog.
        cards.getChildAt(2).findViewById(R.id.item_tv4).performClick();
        Dialog privilege = ShadowDialog.getLatestDialog();
        assertEquals("专属特权", text(privilege, R.id.pop_tv1));
        assertEquals("购物享9折，全年免邮，专属客服，生日礼包。", text(privilege, R.id.pop_tv2));
    }

    @Test
    public void buyingWithWeChatPaysThroughWeChatAndShowsItsResult() throws Exception {
        AppDriver.server();
        AppDriver.login();
        weChatInstalled();
        ActivityController<MyMemberActivity> c = controller(MyMemberActivity.class, fromMine(R.id.rl_vip));
        buy(cards(c.get(), 3), 1).findViewById(R.id.pop_ll2).performClick();
        AppDriver.waitFor(() -> !sentToWeChat.isEmpty());
        PayReq req = (PayReq) lastSent();
        // A non-empty prepay id means the server created an order before WeChat was called.
        assertTrue(req.prepayId.length() > 0);

        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Paused before the reply and resumed after, as the screen is while WeChat is in front.
        c.pause();
        weChatAnswers(WXPayEntryActivity.class, cancelled);
        c.resume();
        toast("取消支付");

        buy(cards(c.get(), 3), 1).findViewById(R.id.pop_ll2).performClick();
        AppDriver.waitFor(() -> sentToWeChat.size() == 2);
        // Marks the second prepay id as paid on the server; true means the server knew that
        // payment.
        assertTrue(StubServer.completePayment(((PayReq) lastSent()).prepayId));
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        c.pause();
        weChatAnswers(WXPayEntryActivity.class, paid);
        c.resume();
        toast("支付成功");
        // After a successful payment the list reloads to one card and the screen becomes the
        // member's own page.
        cards(c.get(), 1);
        assertEquals("我的会员", text(c.get(), R.id.include_tv_title));
        assertEquals("黄金会员", text(c.get(), R.id.tv2));
        assertEquals("升级钻石会员", text(c.get(), R.id.item_tv3));
    }

    @Test
    public void alipayIsUnpaidUnlessTheTestSaysItPaid() throws Exception {
        AppDriver.server();
        AppDriver.login();
        Activity member = AppDriver.open(fromMine(R.id.rl_vip));
        // With no preset result, Alipay answers unpaid, and the three cards stay.
        buy(cards(member, 3), 1).findViewById(R.id.pop_ll3).performClick();
        toast("支付失败");
        assertEquals(3, cards(member, 3).getChildCount());

        // Alipay reports the earlier 黄金 payment done later; the next payment answers paid, and the list reloads.
        assertTrue(StubServer.completePayment(StubServer.lastPaymentNo()));
        // resultStatus 9000 is Alipay's success code.
        PayTask.setNextResult(Map.of("resultStatus", "9000", "result", "", "memo", ""));
        buy(cards(member, 3), 2).findViewById(R.id.pop_ll3).performClick();
        toast("支付成功");
        cards(member, 1);
        assertEquals("黄金会员", text(member, R.id.tv2));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the bitmap's ARGB pixels into zxing's luminance source and decodes a QR code from
        // them; it throws if none is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** Opens the share card (laid out, as it is drawn into the shared picture) and taps one action. */
    private static void share(Activity code, int action) {
        code.findViewById(R.id.tv_fx).performClick();
        AppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    @Test
    public void promotionCodeCarriesTheSpreadLinkAndSharesSavesAndOpensTheMembers() throws Exception {
        AppDriver.server();
        AppDriver.login();
        weChatInstalled();
        ActivityController<PromotionCodeActivity> c = controller(PromotionCodeActivity.class, fromMine(R.id.img2));
        Activity code = c.get();
        assertEquals("小明", text(code, R.id.tv1));
        assertEquals("- -", text(code, R.id.tv2));
        ImageView qr = code.findViewById(R.id.img);
        AppDriver.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        // The code must carry the app.server base URL with the user's QR path.
        assertEquals(System.getProperty("app.server") + "img/qrcode/1.png", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        share(code, R.id.pop_llwx);
        // The first share action sends to a chat and the second to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) lastSent()).scene);
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        c.pause();
        weChatAnswers(WXEntryActivity.class, cancelled);
        c.resume();
        toast("取消分享");

        share(code, R.id.pop_llpyq);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) lastSent()).scene);

        // No camera folder yet: nothing is written, and the person is told so.
        share(code, R.id.pop_llxz);
        toast("图片保存失败");
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        // mkdirs returning true shows the folder did not exist during the failed save.
        assertTrue(camera.mkdirs());
        share(code, R.id.pop_llxz);
        toast("图片保存成功");
        // The saved picture is named after the user's name.
        assertTrue(new File(camera, "小明.jpg").length() > 0);
    }

    @Test
    public void promotionCardShowsTheCodeWhenTheAvatarDoesNotLoad() throws Exception {
        AppDriver.server();
        AppDriver.login();
        // Points the user's avatar at an image that doesn't exist on the server.
        AddressTest.server("user/editUserInfo?headImgUrl=qiniu/none.png");
        AppDriver.login(); // caches the user with the new avatar
        Activity code = AppDriver.open(fromMine(R.id.img2));
        code.findViewById(R.id.tv_fx).performClick();
        // The share card's pop_img2 must still hold a readable code.
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.pop_img2);
        assertEquals(System.getProperty("app.server") + "img/qrcode/1.png", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    @Test
    public void myMembersListsTheInvitedUsersWithMaskedPhones() throws Exception {
        AppDriver.server();
        AppDriver.login();
        Activity code = AppDriver.open(fromMine(R.id.img2));
        // The title bar's right button opens MyMembersActivity.
        code.findViewById(R.id.include_tv_right).performClick();
        Activity members = AppDriver.follow();
        assertEquals(MyMembersActivity.class, members.getClass());
        AppDriver.waitFor(() -> AppDriver.texts(members).contains("阿杰"));
        // Each invited user is listed with a phone showing only its first three and last four
        // digits.
        assertTrue(AppDriver.texts(members), AppDriver.texts(members).contains("阿杰 | 139****9001 | 丽丽 | 137****7002 | 老王 | 136****6003"));
    }

    @Test
    public void agentsListTheirRegionAndIncomeAndExplainTheRules() throws Exception {
        AppDriver.server();
        AppDriver.login();
        Activity agents = AppDriver.open(fromMine(R.id.ll14));
        AppDriver.waitFor(() -> AppDriver.texts(agents).contains("地区"));
        assertTrue(AppDriver.texts(agents), AppDriver.texts(agents).contains("地区：广东省广州市天河区 | 收益总额：¥128.00"));
        agents.findViewById(R.id.include_tv_right).performClick();
        // The right button shows the agency rules in a dialog.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.pop_tv2).startsWith("每个区县，市，省有且只有一个代理。"));
    }

    @Test
    public void aNewUserHasNoMembersAndNoAgencies() throws Exception {
        AppDriver.server();
        // A number not used before logs in as a new user.
        WalletTest.loginBySms("13700137002");
        Activity members = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MyMembersActivity.class));
        AppDriver.waitFor(() -> AppDriver.texts(members).contains("还没有成员哦"));
        Activity agents = AppDriver.open(fromMine(R.id.ll14));
        AppDriver.waitFor(() -> AppDriver.texts(agents).contains("您还没有开通代理哦"));
    }

    @Test
    public void messagesOpenAsHtmlAndCanBeDeletedOneByOneOrAllAtOnce() throws Exception {
        AppDriver.server();
        AppDriver.login();
        Activity list = AppDriver.open(fromMine(R.id.img_xx));
        AppDriver.waitFor(() -> AppDriver.texts(list).contains("2024-05-16 11:05:00"));
        assertTrue(AppDriver.texts(list), AppDriver.texts(list).contains("消息列表 | 清空 | 2024-05-16 11:05:00 | 您购买的蓝牙耳机"));

        View first = ((android.support.v7.widget.RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
        // Tapping a row opens WebViewActivity with the message's HTML as an extra.
        first.findViewById(R.id.item_ll).performClick();
        Intent web = AppDriver.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("html").contains("<p>您购买的蓝牙耳机已由顺丰速运发出，运单号 SF1402345678901。</p>"));

        // Swipe the row open, then tap 删除; the menu is 102 of a 375 wide design.
        View row = first.findViewById(R.id.item_recyclerviewitem);
        View menu = first.findViewById(R.id.item_ll_del);
        // The delete menu is 102/375 of the screen width with integer division, so a 480 px wide
        // screen gives 48960 / 375 = 130 px.
        assertEquals(list.getResources().getDisplayMetrics().widthPixels * 102 / 375, menu.getWidth());
        // Scrolls the row 200 px open and ends the gesture with a single ACTION_UP, so the row
        // settles with the menu shown.
        row.scrollTo(200, 0);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        first.findViewById(R.id.item_ll_del).performClick();
        toast("删除成功");
        AppDriver.waitFor(() -> !AppDriver.texts(list).contains("2024-05-16"));
        // Reopening the list shows the deletion persisted on the server.
        Activity again = AppDriver.open(fromMine(R.id.img_xx));
        AppDriver.waitFor(() -> AppDriver.texts(again).contains("2024-05-10"));
        assertTrue(!AppDriver.texts(again).contains("2024-05-16"));

        // The title bar's right button deletes every message, and a fresh list is also empty.
        again.findViewById(R.id.include_tv_right).performClick();
        AppDriver.waitFor(() -> AppDriver.texts(again).contains("暂时没有消息"));
        Activity empty = AppDriver.open(fromMine(R.id.img_xx));
        AppDriver.waitFor(() -> AppDriver.texts(empty).contains("暂时没有消息哦"));
    }
}
