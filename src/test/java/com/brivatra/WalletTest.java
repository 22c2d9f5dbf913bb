/*
 * Robolectric tests cover the wallet's figures, withdrawing, withdrawal records and the bill flow,
 * all against AppDriver's StubServer. There is no setUp, so each test starts the server itself and
 * logs in, through AppDriver or, for a seed user with no password, through LoginActivity with the
 * SMS code read back from StubServer. Screens are reached as a user reaches them: fromMine opens
 * the 我的 tab and clicks one entry, and withdrawScreen chains Alipay binding, a pay password and
 * the wallet's withdraw entry. Started Intents are taken in order from AppDriver, so helpers drain
 * them before a click whose Intent they need.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Year;
import java.util.Map;

import com.alipay.sdk.app.AuthTask;
import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.LoginActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.PaymentPwdActivity;
import com.brivatra.ui.WebViewActivity;
import com.brivatra.ui.WithdrawActivity;
import com.brivatra.ui.WithdrawalsRecordActivity;
import com.brivatra.ui.fragment.MainFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    static final String ME = "13800138000";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void toast(String expected) {
        AppDriver.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The Intent the app starts next, waiting for a request to answer first. */
    static Intent started() {
        // Takes whatever Intent comes next, of any class, polling until one exists; the array
        // carries it out of the lambda.
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = AppDriver.nextStarted()) != null);
        return next[0];
    }

    /** Opens the main screen's "我的" tab and taps one of its entries; returns what that starts. */
    static Intent fromMine(int id) throws Exception {
        // Opening the main screen and its tab may start Intents of their own; the empty loop
        // drains them so started returns the one the entry's click starts.
        Activity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.ll4).performClick();
        AppDriver.idle();
        while (AppDriver.nextStarted() != null) { }
        // Clicks the entry in each MainFragment the manager holds.
        for (Fragment tab : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (tab instanceof MainFragment) tab.getView().findViewById(id).performClick();
        }
        return started();
    }

    /** Logs in through LoginActivity with an SMS code (for the seed users who have no password). */
    static void loginBySms(String phone) throws Exception {
        // Granted before LoginActivity opens, so its permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        Activity login = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        // tv1 asks for a code; StubServer keeps the last code per phone, which is typed into
        // et_yzm before bt_next logs in.
        login.findViewById(R.id.tv1).performClick();
        AppDriver.waitFor(() -> StubServer.lastSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.et_yzm)).setText(StubServer.lastSmsCode(phone));
        login.findViewById(R.id.bt_next).performClick();
        AppDriver.waitFor(login::isFinishing);
    }

    /** Binds Alipay in the personal center (Me tab, 个人中心): a cancelled authorisation binds nothing, a granted one binds. */
    static void loginAndBindAlipay() throws Exception {
        AppDriver.login();
        Activity center = AppDriver.open(fromMine(R.id.ll1));
        assertEquals("未绑定", text(center, R.id.tv_ali));
        // Before AuthTask.setNextResult is called, the first authorisation ends in the failure
        // toast and nothing is bound.
        center.findViewById(R.id.rl_ali).performClick();
        toast("支付宝授权失败");
        assertEquals("未绑定", text(center, R.id.tv_ali));

        // The granted answer carries auth_code A0123, the same code a later test passes as
        // tokenVal to user/oauth.
        AuthTask.setNextResult(Map.of("resultStatus", "9000", "memo", "",
                "result", "success=true&result_code=200&auth_code=A0123&user_id=2088000000000002"));
        center.findViewById(R.id.rl_ali).performClick();
        toast("绑定成功");
        assertEquals("已绑定", text(center, R.id.tv_ali));
    }

    static Activity wallet() throws Exception {
        // ll8 in the 我的 tab opens the wallet.
        Activity wallet = AppDriver.open(fromMine(R.id.ll8));
        // The loading page goes once both the wallet and its rules have answered.
        AppDriver.waitFor(() -> wallet.findViewById(R.id.load_rl) == null);
        return wallet;
    }

    static Activity withdrawScreen() throws Exception {
        // Order matters: Alipay bound and a pay password set, the withdraw entry opens
        // WithdrawActivity instead of the set-password prompt.
        loginAndBindAlipay();
        AppDriver.setPayPassword(AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), PaymentPwdActivity.class).putExtra("type", 2)));
        wallet().findViewById(R.id.rl1).performClick();
        return AppDriver.follow();
    }

    @Test
    public void walletShowsTheFiguresAndWithdrawAsksForAPayPasswordFirst() throws Exception {
        AppDriver.server();
        loginAndBindAlipay();
        Activity wallet = wallet();
        // tv3 is the amount that can be withdrawn, 368.00, which the withdraw screen repeats.
        assertEquals("0.00", text(wallet, R.id.tv1));
        assertEquals("500.00", text(wallet, R.id.tv2));
        assertEquals("¥368.00", text(wallet, R.id.tv3));

        // Without a pay password, withdraw shows a popup whose pop_tv3 starts PaymentPwdActivity
        // with type 2.
        wallet.findViewById(R.id.rl1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("请设置支付密码", text(popup, R.id.pop_tv1));
        popup.findViewById(R.id.pop_tv3).performClick();
        Intent set = AppDriver.nextStarted();
        assertEquals(PaymentPwdActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("type", 0));
        AppDriver.setPayPassword(AppDriver.open(set));

        wallet.findViewById(R.id.rl1).performClick();
        Activity withdraw = AppDriver.follow();
        assertEquals(WithdrawActivity.class, withdraw.getClass());
        assertEquals("今日可提现余额¥368", text(withdraw, R.id.tv2));
        assertEquals("1.每次最小可提现10现金，每天最高可提现5000现金", text(withdraw, R.id.tv3));
    }

    @Test
    public void withdrawClampsChoosesTheMethodAndSendsCentsThenRecordsAndBillsShowIt() throws Exception {
        AppDriver.server();
        Activity w = withdrawScreen();
        EditText amount = w.findViewById(R.id.et);
        // 500 is above the 368 available, so the field is clamped to 368 as it changes.
        amount.setText("500");
        assertEquals("368", amount.getText().toString());

        // Clicking this view shows ll, whose ll1 and ll2 each pick a method into tv1 and hide ll
        // again.
        View method = w.findViewById(2131165457);
        method.performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.ll).getVisibility());
        w.findViewById(R.id.ll1).performClick();
        assertEquals("微信", text(w, R.id.tv1));
        assertEquals(View.GONE, w.findViewById(R.id.ll).getVisibility());
        method.performClick();
        w.findViewById(R.id.ll2).performClick();
        assertEquals("支付宝", text(w, R.id.tv1));

        // The rules text holds a clickable span; clicking the first opens WebViewActivity with the
        // rules' title.
        Spanned rules = (Spanned) ((TextView) w.findViewById(R.id.tv4)).getText();
        rules.getSpans(0, rules.length(), ClickableSpan.class)[0].onClick(w.findViewById(R.id.tv4));
        Intent web = AppDriver.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("用户提现规则计算", web.getStringExtra("title"));

        amount.setText("100");
        w.findViewById(R.id.bt_next1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The confirm popup shows the amount and the masked phone of the account.
        assertEquals("¥100", text(popup, R.id.pop_tv2));
        assertEquals("138****8000", text(popup, R.id.pop_tv3));
        ((EditText) popup.findViewById(R.id.pop_et)).setText("123456");
        popup.findViewById(R.id.pop_btn_next).performClick();
        // Success opens a result screen with the amount; its right-hand title button leads to the
        // records, newest first.
        Activity done = AppDriver.open(started());
        assertEquals(View.VISIBLE, done.findViewById(R.id.ll02).getVisibility());
        assertEquals("¥100", text(done, R.id.tv));

        done.findViewById(R.id.include_tv_right).performClick();
        Activity records = AppDriver.follow();
        AppDriver.waitFor(() -> AppDriver.texts(records).contains("流水编号"));
        assertTrue(AppDriver.texts(records), AppDriver.texts(records).startsWith(
                "提现记录 | 支付宝：138****8000 | 100.0 | 提现审核中 | 流水编号：TX"));

        Activity wallet = wallet();
        // The balance drops by the amount: 368 - 100 = 268.
        assertEquals("¥268.00", text(wallet, R.id.tv3));
        wallet.findViewById(R.id.rl2).performClick();
        Activity bills = AppDriver.follow();
        // card3 shows the bills where this withdrawal appears under the current year as -100.0.
        bills.findViewById(R.id.card3).performClick();
        AppDriver.waitFor(() -> AppDriver.texts(bills).contains(Year.now() + "年"));
        assertTrue(AppDriver.texts(bills), AppDriver.texts(bills).contains(Year.now() + "年 | 提现消费 | -100.0 | 编号：TX"));
    }

    @Test
    public void refusedWithdrawalsShowTheServersMessageAndAskForThePasswordAgain() throws Exception {
        AppDriver.server();
        Activity w = withdrawScreen();
        ((EditText) w.findViewById(R.id.et)).setText("50");
        w.findViewById(R.id.bt_next1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.pop_et)).setText("654321");
        popup.findViewById(R.id.pop_btn_next).performClick();
        toast("支付密码错误");
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != popup && again.isShowing());

        // WeChat is sent as accountType 2: this user has bound only Alipay.
        again.dismiss();
        // ll1 switches the method; the server refuses it with its own message, and the wallet
        // keeps 368.00.
        w.findViewById(2131165457).performClick();
        w.findViewById(R.id.ll1).performClick();
        w.findViewById(R.id.bt_next1).performClick();
        popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.pop_et)).setText("123456");
        popup.findViewById(R.id.pop_btn_next).performClick();
        toast("请先绑定微信");
        assertEquals("¥368.00", text(wallet(), R.id.tv3));
    }

    @Test
    public void billFlowGroupsEachAccountsBillsByYear() throws Exception {
        AppDriver.server();
        AppDriver.login();
        Activity wallet = wallet();
        wallet.findViewById(R.id.rl2).performClick();
        Activity bills = AppDriver.follow();
        // Each card shows one account's bills grouped under year headers.
        AppDriver.waitFor(() -> AppDriver.texts(bills).contains("年"));
        assertTrue(AppDriver.texts(bills), AppDriver.texts(bills).contains("2024年 | 订单消费 | -45.9 | 编号：SO202405190800000007 | 05-19 08:01"));
        bills.findViewById(R.id.card2).performClick();
        AppDriver.waitFor(() -> AppDriver.texts(bills).contains("2023年"));
        assertTrue(AppDriver.texts(bills), AppDriver.texts(bills).contains("2023年 | 红包 | +50.0"));
        bills.findViewById(R.id.card3).performClick();
        AppDriver.waitFor(() -> AppDriver.texts(bills).contains("分佣"));
        String income = AppDriver.texts(bills);
        // Income 208.0 is the two credits shown, 88.0 + 120.0.
        assertTrue(income, income.contains("收入：208.0"));
        assertTrue(income, income.contains("支出：180.0"));
        assertTrue(income, income.contains("2024年 | 提现消费 | -30.0 | 编号：TX202405010001 | 05-01 09:00 | 分佣 | +88.0"));
        // card3's list is the third fragment; scrolling its year list to position 1 binds the
        // older year's group.
        RecyclerView years = ((FragmentActivity) bills).getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.recycler);
        years.scrollToPosition(1);
        AppDriver.waitFor(() -> AppDriver.texts(bills).contains("2023年 | 返佣 | +120.0"));
        bills.findViewById(R.id.img_back).performClick(); // back to the wallet, not out of the app
        assertTrue(bills.isFinishing());
        assertFalse(wallet.isFinishing());
    }

    @Test
    public void aPageOfRecordsThatFailsKeepsTheListShownAndComesWithTheNextLoad() throws Exception {
        AppDriver.server();
        AppDriver.login();
        // Binds Alipay and sets a pay password, then makes 18 withdrawals of amount 1000 through
        // the same helper.
        AddressTest.server("user/oauth?type=ALIPAY&tokenVal=A0123");
        AppDriver.setPayPassword(AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), PaymentPwdActivity.class).putExtra("type", 2)));
        for (int i = 0; i < 18; i++) AddressTest.server("user/withdraw?accountType=1&amount=1000&payPwd=123456");
        Activity records = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), WithdrawalsRecordActivity.class));
        RecyclerView rows = records.findViewById(R.id.recycler);
        // The first load shows 20 rows and load more adds the 21st, so more records exist than the
        // first page holds.
        AppDriver.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 20);
        SmartRefreshLayout refresh = records.findViewById(R.id.refreshLayout);
        // AppDriver.failing runs a load more while requests fail; the rows already shown stay
        // instead of the empty text, and the next load more brings the missing row.
        AppDriver.failing(refresh::autoLoadMore);
        assertFalse(AppDriver.texts(records).contains("还没有提现记录哦"));
        assertTrue(refresh.autoLoadMore());
        AppDriver.waitFor(() -> rows.getAdapter().getItemCount() == 21);
    }

    @Test
    public void aUserWithNoIncomeCannotWithdrawAndHasNoRecords() throws Exception {
        AppDriver.server();
        // This seed user has no income: withdraw shows the minimum-amount toast instead of a
        // screen, and the records list shows its empty text.
        loginBySms("13700137002");
        wallet().findViewById(R.id.rl1).performClick();
        toast("您的可提现额度没有达到最低提现金额");
        Activity records = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), WithdrawalsRecordActivity.class));
        AppDriver.waitFor(() -> AppDriver.texts(records).contains("还没有提现记录哦"));
    }
}
