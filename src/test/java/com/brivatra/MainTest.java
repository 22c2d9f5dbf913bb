/*
 * Exercises what MainActivity does on start (filling the logistics table once, caching the area
 * list, asking for permissions), the exit-on-double-back rule, the version check and APK download
 * from both the main screen and About us, every Me tab entry logged out and logged in, the
 * hotline's call permission, and the web page screen. Each test gets a fresh stub server and
 * application in setUp. Helpers reach the UI through Robolectric shadows. They answer permission
 * requests by replaying the system's result intent, and they let FileDownloader run in this
 * process by binding its service by hand. Several tests open MainActivity twice to check that a
 * step runs only once.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatra.app.AppCache;
import com.brivatra.app.DatabaseHelper;
import com.brivatra.entity.AreaListModel;
import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.AboutUsActivity;
import com.brivatra.ui.AfterSaleOrderActivity;
import com.brivatra.ui.AllAgentsActivity;
import com.brivatra.ui.ForgetPwdActivity;
import com.brivatra.ui.LoginActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.MessageListActivity;
import com.brivatra.ui.MyCollectionActivity;
import com.brivatra.ui.MyMemberActivity;
import com.brivatra.ui.MyOrderActivity;
import com.brivatra.ui.PersonalCenterActivity;
import com.brivatra.ui.PromotionCodeActivity;
import com.brivatra.ui.ShippingAddressActivity;
import com.brivatra.ui.WalletActivity;
import com.brivatra.ui.WebViewActivity;
import com.brivatra.ui.fragment.HomeFragment;
import com.brivatra.ui.fragment.MainFragment;
import com.brivatra.ui.fragment.ShoppingCartFragment;
import com.brivatra.ui.fragment.SortFragment;
import com.brivatra.utils.PrefKeys;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's duties on start, the update, the Me tab, About us and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Both are set anew before every test; the server is kept for its base URL in the web page
     * test.
     */
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new MainActivity on every call, so tests can check what a second start does or
     * doesn't repeat.
     */
    private MainActivity main() throws Exception {
        return AppDriver.open(new Intent(app, MainActivity.class));
    }

    private static TextView text(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    /** The dialog shown last, once it shows. */
    private static Dialog dialogShowing() {
        // getLatestDialog is the last one created, so a dialog that was created but dismissed
        // keeps this waiting until a newer one shows.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Matches the whole text of the latest toast exactly, so a toast with other text keeps it
     * waiting.
     */
    private static void waitForToast(String text) {
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the screen's pending permission request as a person would, through the system's reply. */
    private static void answerPermissions(Activity activity, boolean grant) {
        // Drains every started intent and keeps the last permission request, so any other intent
        // started before this call is consumed and lost to later nextStarted checks.
        Intent request = null;
        for (Intent i = AppDriver.nextStarted(); i != null; i = AppDriver.nextStarted()) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) request = i;
        }
        assertNotNull("no permission was requested", request);
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Only a grant is written into the shadow application, so later permission checks by the
        // app see it; a denial changes nothing there.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The reply goes back through the activity's result path with the same names and one
        // result per name, which is how the screen's permission callback receives it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        AppDriver.idle();
    }

    /** Like AppDriver.waitFor, letting the main looper's clock run too (FileDownloader posts its callbacks delayed). */
    private static void waitRunning(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. Each round advances the main looper by 20 ms for delayed
        // callbacks and sleeps 20 ms of real time for the download's own threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            AppDriver.idleFor(20);
            Thread.sleep(20);
        }
    }

    /**
     * Sends a full press, down then up, then idles so that whatever the press posts has run before
     * the caller asserts.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    private static int logisticsRows() {
        // Opens the app's database through its own helper at version 1 and counts every row in
        // LogisticsList; the cursor is closed by the try block.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), 1).getReadableDatabase();
        try (Cursor c = db.rawQuery("select name from LogisticsList", null)) {
            return c.getCount();
        }
    }

    /** Android starts FileDownloader's service on bindService and has free space; Robolectric needs both handed over. */
    private void serveFileDownloader() {
        // Registers 10000 total, free and available blocks for the external cache directory, so
        // the download sees free space there.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 10000, 10000, 10000);
        // The service is created through Robolectric, and its binder is registered for that
        // component, so FileDownloader's bindService receives it in this process.
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(intent));
        // Android runs that service in its own process; sharing this one, it took over the app side's message receiver
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // FileProvider keeps the roots it read first, and each test has its own storage
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        // the person has allowed this app to install packages
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    // ------------------------------------------------------------------ start and back

    @Test
    public void startFillsLogisticsOnceCachesAreasAndToastsADeniedPermission() throws Exception {
        // Opening the main screen starts both loads as well as a permission request.
        MainActivity main = main();
        // Waits for both results, because the logistics rows and the cached area list arrive
        // independently.
        AppDriver.waitFor(() -> logisticsRows() > 0 && AppCache.Companion.getInstance(app).get(PrefKeys.INSTANCE.areaListKey()) != null);
        assertEquals(8, logisticsRows());
        // The cached area list is JSON. A non-empty first level whose first entry has children
        // shows that the nested regions survived caching.
        List<AreaListModel> areas = new Gson().fromJson(AppCache.Companion.getInstance(app).get(PrefKeys.INSTANCE.areaListKey()),
                new TypeToken<List<AreaListModel>>() {}.getType());
        assertFalse(areas.isEmpty());
        assertFalse(areas.get(0).getChildren().isEmpty());

        // Denies whatever the start asked for; the toast below is the screen's answer to a denial.
        answerPermissions(main, false);
        waitForToast("您已禁止买卖呦获取权限,您可以在应用设置-权限设置重新打开");

        // A second start, given 500 ms, must leave the row count at 8, so the table is filled once
        // and not appended to.
        main();
        AppDriver.idleFor(500);
        assertEquals(8, logisticsRows());
    }

    @Test
    public void keysOtherThanBackGoToTheirDefaultHandling() throws Exception {
        // The product review screen is given the type and img extras it reads.
        Activity[] screens = {main(), AppDriver.open(new Intent(app, AboutUsActivity.class)),
                AppDriver.open(new Intent(app, com.brivatra.ui.ProductReviewActivity.class).putExtra("type", 0).putExtra("img", ""))};
        for (Activity screen : screens) {
            // A volume key must not be consumed, so dispatchKeyEvent returns false; the class name
            // tells which screen failed.
            assertFalse(screen.getLocalClassName(), screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        }
    }

    @Test
    public void backShowsTheExitTipThenExits() throws Exception {
        MainActivity main = main();
        back(main);
        // The exit tip is read from the toast's own view, which is a TextView here.
        assertEquals("再点一次返回键退出示例应用", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(main.isFinishing());
        // The second back ends the process through System.exit. This manager turns the exit into a
        // SecurityException so the test JVM survives, and it allows every other permission check.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            back(main);
            fail("the second back did not exit");
        } catch (SecurityException exited) {
            assertTrue(main.isFinishing());
        } finally {
            // Restored in finally so later tests run without the throwing manager.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void aUserWithoutLoginPasswordIsAskedOnceToSetOne() throws Exception {
        // Granted beforehand, so the screens opened here make no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity login = AppDriver.open(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_phone)).setText("13900139001");
        // Asks for an SMS code; the stub server records the code it sent for that number, and the
        // test types it in.
        login.findViewById(R.id.tv1).performClick();
        AppDriver.waitFor(() -> StubServer.lastSmsCode("13900139001") != null);
        ((EditText) login.findViewById(R.id.et_yzm)).setText(StubServer.lastSmsCode("13900139001"));
        login.findViewById(R.id.bt_next).performClick();
        AppDriver.waitFor(login::isFinishing);
        // Clears dialogs left by login, so only what MainActivity shows is searched.
        ShadowDialog.reset();

        main();
        Dialog prompt = passwordPrompt();
        assertNotNull("no prompt", prompt);
        text(prompt, R.id.pop_tv3).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(ForgetPwdActivity.class.getName(), next.getComponent().getClassName());
        // The prompt opens ForgetPwdActivity with type 2, not the default -1 used here for a
        // missing extra.
        assertEquals(2, next.getIntExtra("type", -1));

        // A second start must not ask again, so the app remembers the prompt was shown.
        ShadowDialog.reset();
        main();
        assertNull("asked twice", passwordPrompt());
    }

    /**
     * Searches every shown dialog by its title view; dialogs without pop_tv1 are skipped, and null
     * means no prompt was shown.
     */
    private static Dialog passwordPrompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = text(d, R.id.pop_tv1);
            if (title != null && "请设置登录密码".contentEquals(title.getText())) return d;
        }
        return null;
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        // This login yields a user with a login password, so no prompt is expected.
        AppDriver.login();
        ShadowDialog.reset();
        MainActivity main = main();
        assertNull("a user with a login password is asked to set one", passwordPrompt());
        // Parallel arrays: the tab at index i must show the fragment class at index i.
        int[] tabs = {R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4};
        Class<?>[] fragments = {HomeFragment.class, SortFragment.class, ShoppingCartFragment.class, MainFragment.class};
        // Walks from the last tab to the first. Each time, the matching fragment must be visible,
        // and every other fragment added to R.id.frame must be hidden; fragments placed elsewhere
        // are ignored.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            AppDriver.idleFor(300);
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (fragments[i].isInstance(f)) assertTrue(f.isVisible());
                else if (f.isAdded() && f.getId() == R.id.frame) assertFalse(f.getClass().getSimpleName(), f.isVisible());
            }
        }
    }

    // ------------------------------------------------------------------ update

    /** Accepting a download: the progress dialog, the file from the stand-in, then the install intent. */
    private void downloadsAndInstalls(Activity activity, String file) throws Exception {
        // Gives the progress dialog 150 ms to appear after the tap.
        AppDriver.idleFor(150);
        Dialog progress = dialogShowing();
        // The bar and the percentage view are captured now, because the dialog is dismissed when
        // the download ends.
        android.widget.ProgressBar bar = progress.findViewById(R.id.loadimg);
        TextView percent = text(progress, R.id.pop_tv);
        try {
            waitRunning(() -> !progress.isShowing());
        } finally {
            // Unbinding in finally keeps the hand-bound service from carrying into the next test,
            // even after a timeout.
            FileDownloader.getImpl().unBindService();
        }
        // The text must end in a whole percentage from 0 to 100 with no leading zero, so 100 and 7
        // match but 07 and 101 do not.
        assertTrue(percent.getText().toString(), percent.getText().toString().matches(".*下载进度(\\d|[1-9]\\d|100)%"));
        // Stripping non-digits leaves the percentage alone, as long as it is the only number in
        // the text; for example, a text ending in 100% gives 100, which must equal the bar's
        // progress.
        assertEquals(percent.getText().toString().replaceAll("\\D", ""), String.valueOf(bar.getProgress()));
        // The install is started for a result as a view intent with the APK MIME type, through the
        // app's FileProvider authority, with read permission granted on the URI.
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.brivatra.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(file));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file lies in apk/ under the external cache directory and must open as a
        // zip holding version.txt, so the whole archive arrived.
        File apk = new File(activity.getExternalCacheDir(), "apk/" + file);
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("version.txt"));
        }
    }

    @Test
    public void mainOffersTheNewVersionAndInstallsIt() throws Exception {
        serveFileDownloader();
        MainActivity main = main();
        Dialog update = dialogShowing();
        // The update dialog shows on start; pop_tv3 accepts it.
        assertEquals("发现新版本，是否更新？", text(update, R.id.pop_tv1).getText().toString());
        text(update, R.id.pop_tv3).performClick();
        // The main screen saves the download under a different file name from About us.
        downloadsAndInstalls(main, "买卖呦2.0.0.apk");
    }

    @Test
    public void aboutUsOffersTheNewVersionAndInstallsIt() throws Exception {
        serveFileDownloader();
        // About us runs the same check, shows the installed version with a V prefix and the update
        // state, and card1 starts the download.
        AboutUsActivity about = AppDriver.open(new Intent(app, AboutUsActivity.class));
        TextView state = about.findViewById(R.id.tv2);
        AppDriver.waitFor(() -> state.getText().toString().equals("有新版本，请点击更新"));
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv1)).getText().toString());
        about.findViewById(R.id.card1).performClick();
        downloadsAndInstalls(about, "星河2.0.0.apk");
    }

    @Test
    public void aboutUsWithTheNewestVersionShowsItAndNoDialog() throws Exception {
        // newer than the server's 2.0.0 in a part that the server's number does not have
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0.0.1";
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add); // on a device, what reaches it ends the app
        try {
            // MainActivity is opened as well, so its start-up check also meets the newer installed
            // version.
            MainActivity main = main();
            AboutUsActivity about = AppDriver.open(new Intent(app, AboutUsActivity.class));
            AppDriver.idleFor(1000);
            // The installed version has four parts and the server's has three. The screen must
            // still show it and call it the newest.
            assertEquals("V2.0.0.1", ((TextView) about.findViewById(R.id.tv1)).getText().toString());
            assertEquals("已是最新版本", ((TextView) about.findViewById(R.id.tv2)).getText().toString());
            about.findViewById(R.id.card1).performClick();
            waitForToast("已是最新版本");
            AppDriver.idleFor(300);
            // No dialog is expected after tapping card1, only the toast.
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Reset in finally so later tests get RxJava's default error handling.
            RxJavaPlugins.setErrorHandler(null);
        }
        // Every error the handler caught is listed here, so an empty list means the checks ran
        // without error.
        assertEquals(List.of(), crashes);
    }

    // ------------------------------------------------------------------ Me tab

    private MainFragment meTab(MainActivity main) {
        // Clicks the fourth tab and returns the first MainFragment the manager holds; it fails if
        // there is none.
        main.findViewById(R.id.ll4).performClick();
        AppDriver.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) return (MainFragment) f;
        }
        throw new AssertionError("no Me tab");
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The 15 Me tab entries, in the order the logged-in test pairs them with their target screens.
     */
    private static final int[] ENTRIES = {R.id.img_xx, R.id.rl_vip, R.id.tv1, R.id.ll1, R.id.ll11, R.id.ll14, R.id.ll2,
            R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6, R.id.img2, R.id.ll8, R.id.ll9, R.id.ll7};

    @Test
    public void meTabLoggedOutShowsPlaceholdersAndSendsEachEntryToLogin() throws Exception {
        MainActivity main = main();
        // Logged out, even the cart tab on the main screen leads to login.
        main.findViewById(R.id.ll3).performClick();
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        View me = meTab(main).getView();
        assertEquals("登录", shown(me, R.id.tv));
        assertEquals(View.GONE, me.findViewById(R.id.tv3).getVisibility());
        assertEquals("0", shown(me, R.id.tv_sc));
        assertEquals("0", shown(me, R.id.tv_ye));
        assertEquals("0", shown(me, R.id.tv_xz));
        // Every entry must start LoginActivity; the resource entry name tells which id failed.
        for (int id : ENTRIES) {
            me.findViewById(id).performClick();
            Intent next = AppDriver.nextStarted();
            assertEquals(me.getResources().getResourceEntryName(id), LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void meTabLoggedInShowsTheUserAndOpensEachScreen() throws Exception {
        AppDriver.login();
        // Discards the next started intent, so later nextStarted calls see only what the Me tab
        // starts.
        AppDriver.nextStarted();
        View me = meTab(main()).getView();
        // The user's data arrives after the tab shows, so this waits for the account line and a
        // balance other than 0.
        AppDriver.waitFor(() -> shown(me, R.id.tv3).length() > 0 && !shown(me, R.id.tv_ye).equals("0"));
        android.widget.ImageView avatar = me.findViewById(R.id.img);
        // The avatar counts as loaded once its drawable no longer shares the login_logo
        // placeholder's constant state.
        Object placeholder = me.getResources().getDrawable(R.mipmap.login_logo, null).getConstantState();
        AppDriver.waitFor(() -> avatar.getDrawable() != null && !placeholder.equals(avatar.getDrawable().getConstantState()));
        assertEquals("小明", shown(me, R.id.tv));
        assertEquals("账号：138****8000", shown(me, R.id.tv3));
        assertEquals("4", shown(me, R.id.tv_sc));
        assertEquals("368.00", shown(me, R.id.tv_ye));
        assertEquals("500.00", shown(me, R.id.tv_xz));

        // Parallel to ENTRIES. Entries 6 to 10 open MyOrderActivity with index i - 6, so ll2 at i
        // = 6 gives index 0 and ll6 at i = 10 gives index 4.
        Class<?>[] screens = {MessageListActivity.class, MyMemberActivity.class, MyMemberActivity.class,
                PersonalCenterActivity.class, ShippingAddressActivity.class, AllAgentsActivity.class, MyOrderActivity.class,
                MyOrderActivity.class, MyOrderActivity.class, MyOrderActivity.class, MyOrderActivity.class,
                PromotionCodeActivity.class, WalletActivity.class, MyCollectionActivity.class, AfterSaleOrderActivity.class};
        for (int i = 0; i < ENTRIES.length; i++) {
            me.findViewById(ENTRIES[i]).performClick();
            Intent next = AppDriver.nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (screens[i] == MyOrderActivity.class) assertEquals(i - 6, next.getIntExtra("index", -1));
        }
        me.findViewById(R.id.ll13).performClick();
        assertEquals(AboutUsActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void hotlineDialsOnlyAfterCallPhoneIsGranted() throws Exception {
        MainActivity main = main();
        // Grants the start-up request first, so the only request left is the one the hotline
        // makes.
        answerPermissions(main, true);
        View me = meTab(main).getView();
        ShadowDialog.reset();
        me.findViewById(R.id.ll10).performClick();
        Dialog hotline = dialogShowing();
        // Tapping pop_ll asks for the call permission before any call.
        hotline.findViewById(R.id.pop_ll).performClick();
        AppDriver.idle();
        // answerPermissions drains the started intents, so the null below means nothing started
        // after the denial.
        answerPermissions(main, false);
        assertEquals("您已禁止示例商城获取拨打电话的权限,您可以在应用设置-权限设置重新打开", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.nextStarted());
        assertTrue(hotline.isShowing());
        // The dialog stayed open, so the person can try again; this time the grant leads to an
        // ACTION_CALL intent to the number shown in pop_tv, and the dialog closes.
        hotline.findViewById(R.id.pop_ll).performClick();
        AppDriver.idle();
        answerPermissions(main, true);
        Intent call = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + text(hotline, R.id.pop_tv).getText(), call.getDataString());
        assertFalse(hotline.isShowing());
    }

    // ------------------------------------------------------------------ web pages

    private static android.webkit.WebView page(Activity web) {
        // The screen's WebView wraps a system WebView, which is what the Robolectric shadow
        // tracks.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) web.findViewById(R.id.webview)).getView();
    }

    @Test
    public void webPageLoadsTheUrlHereShowsTheTitleAndBackWalksHistoryThenCloses() throws Exception {
        MainActivity main = main();
        meTab(main).getView().findViewById(R.id.ll12).performClick();
        Activity web = AppDriver.follow();
        assertEquals("升级供应商", ((TextView) web.findViewById(R.id.include_tv_title)).getText().toString());
        assertEquals(server.baseUrl() + "Agreementsupplier", shadowOf(page(web)).getLastLoadedUrl());
        // The stub server's page carries the same title the screen shows.
        try (java.io.InputStream agreement = new java.net.URL(server.baseUrl() + "Agreementsupplier").openStream()) {
            assertTrue(new String(agreement.readAllBytes(), "UTF-8").contains("<title>升级供应商</title>"));
        }

        // the person follows a link: the engine records both pages
        shadowOf(page(web)).pushEntryToHistory(server.baseUrl() + "Agreementsupplier");
        ((com.tencent.smtt.sdk.WebView) web.findViewById(R.id.webview)).loadUrl(server.baseUrl() + "page/1");
        // The shadow's history gets the two entries by hand, so going back is possible once.
        shadowOf(page(web)).pushEntryToHistory(server.baseUrl() + "page/1");
        back(web);
        assertFalse(web.isFinishing());
        // The first back goes back in the page and keeps the screen open, and the title is reset;
        // the second back has no history left and finishes the screen.
        assertEquals(1, shadowOf(page(web)).getGoBackInvocations());
        assertEquals("", ((TextView) web.findViewById(R.id.include_tv_title)).getText().toString());
        back(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void webPageRendersTheGivenHtml() throws Exception {
        // With an html extra the screen loads that markup as data, unchanged, and shows the title
        // extra.
        Activity web = AppDriver.open(new Intent(app, WebViewActivity.class).putExtra("title", "商品详情").putExtra("html", "<p>好货</p>"));
        assertEquals("商品详情", ((TextView) web.findViewById(R.id.include_tv_title)).getText().toString());
        assertEquals("<p>好货</p>", shadowOf(page(web)).getLastLoadDataWithBaseURL().data);
    }
}
