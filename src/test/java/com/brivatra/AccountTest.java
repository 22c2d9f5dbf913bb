/*
 * Robolectric tests that drive the account screens with taps and typed text, then check toasts,
 * view texts, stored preferences and what the api's user/getUserInfo reports for the stored token.
 * Before each test, setUp calls AppDriver.server() and grants the permissions; many tests then
 * call AppDriver.login() first. The helpers at the bottom share one pattern: act on a view, then
 * call AppDriver.idle() before the next check. The static main field is set by openMain and read
 * later by tests that check MainActivity outlives a login or logout screen.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatra.app.BaseApp;
import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.ChangeUsernameActivity;
import com.brivatra.ui.LoginActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.PersonalCenterActivity;
import com.brivatra.ui.fragment.MainFragment;
import com.brivatra.utils.AppPreferences;
import com.brivatra.utils.PrefKeys;
import com.brivatra.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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

/** Account jobs: logging in, passwords, the payment password, the personal center, WeChat binding, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Used both as the login phone and to check its masked form, which keeps the first three and
     * last four digits.
     */
    private static final String PHONE = "13800138000";
    /**
     * Set by openMain and kept static so helpers and later assertions reach the same MainActivity;
     * each openMain call replaces it.
     */
    private static Activity main;

    @Before
    public void setUp() throws Exception {
        AppDriver.server();
        // Granted on the shadow application before any screen opens, so the app's permission
        // checks see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
    }

    @Test
    public void passwordLoginFromTheMeTabStoresTheAccountAndKeepsMain() throws Exception {
        // When logged out, ll1 on the Me tab leads to the login screen; personalCenter uses the
        // same tap when logged in.
        meTab(openMain(), R.id.ll1).performClick();
        Activity login = AppDriver.follow();
        assertEquals(LoginActivity.class, login.getClass());
        // tv3 switches the login screen to password mode, which the phone-and-password entry below
        // depends on.
        click(login, R.id.tv3);
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_pwd, "abc123");
        click(login, R.id.bt_next);
        // The login screen finishes itself, while MainActivity must stay so the user returns to
        // it.
        AppDriver.waitFor(login::isFinishing);
        assertFalse(main.isFinishing());

        assertTrue(loggedIn());
        assertEquals(PHONE, AppPreferences.Companion.getString(PrefKeys.INSTANCE.phoneKey(), ""));
        // me() asks the server with the stored token, so a matching nickname shows the token the
        // login saved is valid.
        assertEquals("小明", me(token()).get("nickname").getAsString());
        // The Me tab reads what the login wrote.
        TextView name = (TextView) meTab(main, R.id.tv);
        // waitFor is needed because the name fills in some time after the tab is shown, not on the
        // click itself.
        AppDriver.waitFor(() -> "小明".equals(name.getText().toString()));
        // 13800138000 shows as 138****8000: the first three and last four digits, with four stars
        // in between.
        assertEquals("账号：138****8000", ((TextView) meTab(main, R.id.tv3)).getText().toString());
    }

    @Test
    public void smsLoginCountsDownAndTheTypedPhoneLoadsItsAvatar() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ImageView avatar = login.findViewById(R.id.img_tx);
        type(login, R.id.et_phone, PHONE);
        // A full phone number loads that account's avatar, seen as a drawable not created from
        // login_logo; the wait covers the load.
        AppDriver.waitFor(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.mipmap.login_logo);
        // With one digit removed, the logo must be back at once, because the next assertion does
        // not wait.
        type(login, R.id.et_phone, "1380013800");
        assertEquals(R.mipmap.login_logo, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        type(login, R.id.et_phone, PHONE);

        // tv1 both sends the code and then shows the countdown in place of its label.
        click(login, R.id.tv1);
        toast("验证码发送成功");
        assertEquals("60S", text(login, R.id.tv1));
        // Each idle second lowers the label by one: 60S right after the send, then 59S.
        AppDriver.idleFor(1000);
        assertEquals("59S", text(login, R.id.tv1));
        AppDriver.atOnce(() -> click(login, R.id.tv1)); // tapped again while it counts: no second code, one count
        AppDriver.idleFor(1000);
        assertEquals("58S", text(login, R.id.tv1));
        // 59 seconds after the send the count is still running; 62 seconds after it has ended, and
        // the label reads as before.
        AppDriver.idleFor(57000);
        assertTrue(text(login, R.id.tv1).endsWith("S"));
        AppDriver.idleFor(3000);
        assertEquals("获取验证码", text(login, R.id.tv1));

        // The code typed is the one the server recorded for this phone, so the login can only pass
        // with that code.
        type(login, R.id.et_yzm, StubServer.lastSmsCode(PHONE));
        click(login, R.id.bt_next);
        AppDriver.waitFor(login::isFinishing);
        assertTrue(loggedIn());
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        Activity login = open(LoginActivity.class);
        // Eleven digits that start with 12 get the same refusal as the five-character password
        // further down.
        type(login, R.id.et_phone, "12800138000");
        type(login, R.id.et_yzm, "123456");
        click(login, R.id.bt_next);
        toast("请输入正确的内容");
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_yzm, "123456");
        click(login, R.id.bt_next);
        // A well-formed phone with an unknown code gets past the format check and fails at the
        // code check.
        toast("验证码错误或已过期");
        click(login, R.id.tv3);
        type(login, R.id.et_pwd, "abc12");
        click(login, R.id.bt_next);
        toast("请输入正确的内容");
        // Six characters pass the format check, so the failure now comes from the wrong password.
        type(login, R.id.et_pwd, "abc124");
        click(login, R.id.bt_next);
        toast("密码错误");
        // After every error the screen stays open and nothing is stored as logged in.
        assertFalse(login.isFinishing());
        assertFalse(loggedIn());
    }

    @Test
    public void forgotPasswordWhenLoggedOutResetsItWithTheSmsCode() throws Exception {
        Activity login = open(LoginActivity.class);
        click(login, R.id.tv3);
        // tv2 becomes usable once tv3 has switched to password mode; it opens the forgot-password
        // screen.
        click(login, R.id.tv2);
        Activity forgot = AppDriver.follow();
        assertEquals("忘记密码", text(forgot, R.id.include_tv_title));
        type(forgot, R.id.et_phone, PHONE);
        // The code is requested first, but it is typed only after the match and length errors.
        // Those errors therefore appear while the code field is still empty.
        String code = sms(forgot, PHONE);
        setPasswords(forgot, "new123", "new124");
        toast("请输入相同的密码");
        setPasswords(forgot, "new12", "new12");
        toast("密码必须由6-16位数字或字母组成");
        // A five-digit code with valid passwords gives the code error.
        type(forgot, R.id.et_yzm, "12345");
        setPasswords(forgot, "new123", "new123");
        toast("请输入正确的验证码");
        type(forgot, R.id.et_yzm, code);
        // Only the code changed since the last save, and both password fields still hold the same
        // valid value.
        click(forgot, R.id.include_tv_right);
        toast("找回密码成功");
        assertTrue(forgot.isFinishing());
        // Logging in with the new password is the final check that the reset took effect.
        AppDriver.login(PHONE, "new123");
    }

    @Test
    public void personalCenterChangesThePasswordThenResetsItLoggedIn() throws Exception {
        AppDriver.login();
        PersonalCenterActivity center = personalCenter().get();
        click(center, R.id.rl_mm);
        Activity change = AppDriver.follow();
        assertEquals("修改密码", text(change, R.id.include_tv_title));
        // A wrong old password is refused. After that only the old-password field is retyped,
        // since the new pair stays in place for the second save.
        type(change, R.id.et_pwd1, "abc124");
        setPasswords(change, "new123", "new123");
        toast("原密码错误");
        type(change, R.id.et_pwd1, "abc123");
        click(change, R.id.include_tv_right);
        toast("修改密码成功");
        assertTrue(change.isFinishing());
        AppDriver.login(PHONE, "new123");

        // Type 1's "forgot the old password" link opens type 3: the logged-in user's reset by SMS code.
        center = personalCenter().get();
        click(center, R.id.rl_mm);
        change = AppDriver.follow();
        click(change, R.id.tv);
        // The change screen finishes itself when it opens the reset screen.
        assertTrue(change.isFinishing());
        Activity reset = AppDriver.follow();
        // The reset screen arrives with the logged-in phone already filled in.
        assertEquals(PHONE, text(reset, R.id.et_phone));
        type(reset, R.id.et_yzm, sms(reset, PHONE));
        setPasswords(reset, "new456", "new456");
        toast("找回密码成功");
        AppDriver.login(PHONE, "new456");
    }

    @Test
    public void anAccountWithoutPasswordIsPromptedToSetOne() throws Exception {
        // An account that has never set a password: the SMS login works, and MainActivity then
        // prompts for a password.
        String phone = "13900139001";
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        click(login, R.id.tv1);
        toast("验证码发送成功");
        type(login, R.id.et_yzm, StubServer.lastSmsCode(phone));
        click(login, R.id.bt_next);
        AppDriver.waitFor(login::isFinishing);

        openMain();
        // The filter checks every shown dialog by its pop_tv1 text, so the result does not depend
        // on which dialog came last.
        Dialog prompt = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.pop_tv1) != null
                && "请设置登录密码".equals(((TextView) d.findViewById(R.id.pop_tv1)).getText().toString())).findFirst().get();
        prompt.findViewById(R.id.pop_tv3).performClick();
        Activity set = AppDriver.follow();
        assertEquals("设置密码", text(set, R.id.include_tv_title));
        type(set, R.id.et_yzm, sms(set, phone));
        setPasswords(set, "set123", "set123");
        toast("设置密码成功");
        // loginPswSetKey reads 1 once the password is set.
        assertEquals(1, AppPreferences.Companion.getInt(PrefKeys.INSTANCE.loginPswSetKey(), 0));
        AppDriver.login(phone, "set123");
    }

    @Test
    public void paymentPasswordIsSetThenChangedThenResetBySms() throws Exception {
        AppDriver.login();
        PersonalCenterActivity center = personalCenter().get();
        click(center, R.id.rl_zfmm);
        Activity set = AppDriver.follow();
        assertEquals("设置支付密码", text(set, R.id.include_tv_title));
        String code = sms(set, PHONE);
        AppDriver.atOnce(() -> click(set, R.id.tv_yzm)); // tapped again while it counts: no second code, one count
        AppDriver.idleFor(1000);
        // 59S after one second shows a single countdown, not restarted by the second tap.
        assertEquals("59S", text(set, R.id.tv_yzm));
        type(set, R.id.et_yzm, code);
        // Five digits fail the six-digit rule; the match is only checked afterwards, with
        // six-digit values.
        setPasswords(set, "12345", "12345");
        toast("支付密码必须由6位纯数字组成");
        setPasswords(set, "123456", "123457");
        toast("请输入相同的支付密码");
        setPasswords(set, "123456", "123456");
        toast("设置支付密码成功");
        // The flag WalletActivity reads before a withdrawal; the personal center now offers the change.
        assertEquals(1, AppPreferences.Companion.getInt(PrefKeys.INSTANCE.payPswSetKey(), 0));

        // The same center instance is tapped again, and with the flag now set it opens the change
        // screen instead of the set screen.
        click(center, R.id.rl_zfmm);
        Activity change = AppDriver.follow();
        assertEquals("修改支付密码", text(change, R.id.include_tv_title));
        type(change, R.id.et_pwd1, "123457");
        setPasswords(change, "654321", "654321");
        toast("原支付密码错误");
        type(change, R.id.et_pwd1, "123456");
        click(change, R.id.include_tv_right);
        toast("修改支付密码成功");

        click(center, R.id.rl_zfmm);
        change = AppDriver.follow();
        // tv on the change-payment screen opens the SMS reset for the payment password.
        click(change, R.id.tv);
        Activity reset = AppDriver.follow();
        assertEquals("忘记支付密码", text(reset, R.id.include_tv_title));
        type(reset, R.id.et_yzm, sms(reset, PHONE));
        setPasswords(reset, "111111", "111111");
        toast("找回支付密码成功");

        click(center, R.id.rl_zfmm);
        change = AppDriver.follow();
        // Changing from the reset value proves the reset replaced the stored payment password.
        type(change, R.id.et_pwd1, "111111");
        setPasswords(change, "222222", "222222");
        toast("修改支付密码成功");
    }

    @Test
    public void personalCenterShowsTheUserAndTakesANewNickname() throws Exception {
        AppDriver.login();
        PersonalCenterActivity center = personalCenter().get();
        assertEquals("小明", text(center, R.id.tv_nc));
        assertEquals("138****8000", text(center, R.id.tv_phone));
        assertEquals("未绑定", text(center, R.id.tv_wx));

        // Renaming is a result round trip: the center asks with request 10003, and the rename
        // screen answers with result code 10004 and an intent.
        click(center, R.id.rl_nc);
        ShadowActivity.IntentForResult ask = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(10003, ask.requestCode);
        ChangeUsernameActivity rename = AppDriver.open(ask.intent);
        // An empty nickname is refused before any save.
        click(rename, R.id.include_tv_right);
        toast("请输入昵称");
        type(rename, R.id.et, "大明");
        click(rename, R.id.include_tv_right);
        toast("修改成功");
        assertTrue(rename.isFinishing());
        assertEquals(10004, shadowOf(rename).getResultCode());
        // Robolectric only records started activities, so the rename's result is delivered to the
        // center by hand.
        shadowOf(center).receiveResult(ask.intent, 10004, shadowOf(rename).getResultIntent());
        assertEquals("大明", text(center, R.id.tv_nc));
        // The server holds the new nickname too, not just the center's view.
        assertEquals("大明", me(token()).get("nickname").getAsString());
    }

    @Test
    public void newAvatarIsUploadedToQiniuThenSaved() throws Exception {
        AppDriver.login();
        PersonalCenterActivity center = personalCenter().get();
        click(center, R.id.rl_tx);
        ShadowActivity.IntentForResult pick = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 40x30 PNG with one coloured pixel is written to the cache directory and returned as
        // the picked file's Uri.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff8800);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        ImageIO.write(image, "png", file);
        // RESULT_OK with the file Uri as data answers the ACTION_GET_CONTENT request.
        shadowOf(center).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        toast("修改成功");

        String head = me(token()).get("headImgUrl").getAsString();
        // The saved URL must start with the stored qiniuDomainKey plus a slash. Fetching it must
        // then give a 200 with a non-empty body, so the file was uploaded before the URL was
        // saved.
        assertTrue(head, head.startsWith(AppPreferences.Companion.getString(PrefKeys.INSTANCE.qiniuDomainKey(), "") + "/"));
        HttpURLConnection http = (HttpURLConnection) new URL(head).openConnection();
        assertEquals(200, http.getResponseCode());
        assertTrue(http.getContentLength() > 0);
    }

    @Test
    public void weChatBindingGoesThroughWXEntryAndOauth() throws Exception {
        AppDriver.login();
        ActivityController<PersonalCenterActivity> controller = personalCenter();
        PersonalCenterActivity center = controller.get();
        // Cancelled in WeChat: nothing is bound.
        click(center, R.id.rl_wx);
        // With errCode -2 and no code, WXEntryActivity finishes at once.
        assertTrue(AppDriver.open(weChatAnswers(-2, null)).isFinishing());
        // The center is paused and resumed, as when WeChat hands back control, before its binding
        // text is checked.
        controller.pause().resume();
        AppDriver.idle();
        assertEquals(100, BaseApp.Companion.getBaseValue());
        assertEquals("未绑定", text(center, R.id.tv_wx));

        click(center, R.id.rl_wx);
        // errCode 0 with a code is the success reply. After the resume the center shows the bound
        // state, and the server's bindWx turns to 1.
        assertTrue(AppDriver.open(weChatAnswers(0, "wx-code-1")).isFinishing());
        controller.pause().resume();
        toast("绑定成功");
        assertEquals("已绑定", text(center, R.id.tv_wx));
        assertEquals(1, me(token()).get("bindWx").getAsInt());
    }

    @Test
    public void logOutEndsTheSessionAndLeavesMainLoggedOut() throws Exception {
        AppDriver.login();
        // The token is read before logout so that its refusal can be checked afterwards.
        String token = token();
        PersonalCenterActivity center = personalCenter().get();
        click(center, R.id.tv_logout);
        AppDriver.waitFor(center::isFinishing);
        assertFalse(main.isFinishing());
        assertFalse(loggedIn());
        // The old token no longer gets 200: the server answers it with code 10010002.
        assertEquals(10010002, call("user/getUserInfo", token).get("code").getAsInt());
        assertEquals("登录", ((TextView) meTab(main, R.id.tv)).getText().toString());
        meTab(main, R.id.ll1).performClick();
        // Logged out, ll1 again leads to LoginActivity, seen as the next started intent.
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    /** The intent WeChat sends back after a SendAuth request, with the checksum the SDK verifies. */
    private static Intent weChatAnswers(int errCode, String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "bind";
        Bundle extras = new Bundle();
        // toBundle writes the response fields into the extras that WXEntryActivity reads back.
        resp.toBundle(extras);
        // Content, SDK version and package are both hashed into the checksum and put in the
        // extras, so the two must agree.
        String content = "weixin://sendresp?appid=" + BaseApp.Companion.getWxAppId();
        int sdkVersion = 0x28000000;
        String pkg = "com.tencent.mm";
        // Only characters 1 to 8 of the joined string are hashed. The MD5 digest becomes lowercase
        // two-digit hex, which is sent as bytes.
        String mixed = (content + sdkVersion + pkg + "mMcShCsTr").substring(1, 9);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(mixed.getBytes())) hex.append(String.format("%02x", b));
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", pkg).putExtra("_mmessage_checksum", hex.toString().getBytes());
    }

    private static Activity openMain() throws Exception {
        main = open(MainActivity.class);
        // Waits until logisticsSavedKey is true, so tests continue only after MainActivity has
        // stored it.
        AppDriver.waitFor(() -> AppPreferences.Companion.getBoolean(PrefKeys.INSTANCE.logisticsSavedKey(), false));
        return main;
    }

    /** Shows the Me tab and returns one of its views. */
    private static View meTab(Activity main, int id) {
        // ll4 selects the Me tab, so the fragment has a view before its children are looked up.
        click(main, R.id.ll4);
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // The view comes from the first MainFragment found; findViewById gives null if the id
            // is not in it.
            if (f instanceof MainFragment) return f.getView().findViewById(id);
        }
        throw new AssertionError("no MainFragment");
    }

    /** Opens the personal center from the Me tab, keeping its controller to pause and resume it. */
    private static ActivityController<PersonalCenterActivity> personalCenter() throws Exception {
        // ll1 is tapped while logged in, so the recorded intent must target the personal center.
        meTab(openMain(), R.id.ll1).performClick();
        Intent intent = AppDriver.nextStarted();
        assertEquals(PersonalCenterActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume; the returned controller lets
        // tests pause and resume it later.
        ActivityController<PersonalCenterActivity> controller = Robolectric.buildActivity(PersonalCenterActivity.class, intent).setup();
        AppDriver.idle();
        return controller;
    }

    /** Asks for a code on a password screen and returns the code the server sent. */
    private static String sms(Activity screen, String phone) {
        // tv_yzm asks for the code; the countdown shows 60S right after the success toast.
        click(screen, R.id.tv_yzm);
        toast("验证码发送成功");
        assertEquals("60S", text(screen, R.id.tv_yzm));
        return StubServer.lastSmsCode(phone);
    }

    private static void setPasswords(Activity screen, String password, String again) {
        // et_pwd2 takes the new password and et_pwd3 its repeat; include_tv_right submits the
        // screen.
        type(screen, R.id.et_pwd2, password);
        type(screen, R.id.et_pwd3, again);
        click(screen, R.id.include_tv_right);
    }

    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        return AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static boolean loggedIn() {
        return AppPreferences.Companion.getBoolean(PrefKeys.INSTANCE.loggedInKey(), false);
    }

    private static String token() {
        return AppPreferences.Companion.getString(PrefKeys.INSTANCE.tokenKey(), "");
    }

    private static JsonObject me(String token) throws Exception {
        JsonObject reply = call("user/getUserInfo", token);
        // Fails with the whole reply as the message unless code is 200, then returns only data.
        assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
        return reply.getAsJsonObject("data");
    }

    private static JsonObject call(String path, String token) throws Exception {
        // app.server must end with a slash, since api/v1/ is appended to it directly.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("app.server") + "api/v1/" + path).openConnection();
        // With no stored token the header is sent empty.
        http.setRequestProperty("token", token);
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void toast(String text) {
        AppDriver.waitFor(() -> ShadowToast.showedToast(text));
        // The reset stops a later check for the same text from matching this toast.
        ShadowToast.reset();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Each click is followed by idle, so the next step sees what the click caused.
        AppDriver.idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        AppDriver.idle();
    }

    private static String text(Activity screen, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
