package com.brivatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's screens the way Android does: each started Intent becomes the next Activity. */
public final class AppDriver {
    private AppDriver() {}

    private static StubServer server;

    /** Starts the server stand-in on a free local port (once), with fresh seed data, and points the app at it. */
    public static StubServer server() throws Exception {
        if (server == null) server = StubServer.start(0);
        else server.reset();
        System.setProperty("app.server", server.baseUrl());
        // AppPreferences binds the first test's preferences file once per JVM, and baseValue outlives
        // the test too: each test starts from this test's empty preferences and no pending WeChat request.
        com.brivatra.utils.AppPreferences.Companion.setInstance(null);
        com.brivatra.utils.AppPreferences.Companion.initialize(RuntimeEnvironment.getApplication());
        com.brivatra.app.BaseApp.Companion.setBaseValue(100);
        // AppManager's stack is static too: each test starts with an empty one, as a fresh app would.
        java.lang.reflect.Field instance = com.brivatra.app.AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return open(main);
    }

    /** Creates, starts and resumes the Activity an Intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Logs the seed user in through LoginActivity (password mode); see login(phone, password). */
    public static void login() throws Exception {
        login("13800138000", "abc123");
    }

    /** Grants the login's permissions, logs in through LoginActivity with a password and waits until it closes. */
    public static void login(String phone, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        Activity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tv3).performClick();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.bt_next).performClick();
        waitFor(login::isFinishing);
    }

    /** The Intent most recently started by any screen, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen the app started last. */
    public static <T extends Activity> T follow() throws ClassNotFoundException {
        Intent intent = nextStarted();
        if (intent == null) throw new AssertionError("no screen was started");
        return open(intent);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle();
    }

    /** Runs the action with each request it starts made on this thread and answered before the screen goes on. */
    public static void atOnce(Runnable action) {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            action.run();
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        idle();
    }

    /** Runs the action at once against a server that answers every request with an error (HTTP 500). */
    public static void failing(Runnable action) throws IOException {
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        String address = System.getProperty("app.server");
        System.setProperty("app.server", "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
        try {
            atOnce(action);
        } finally {
            System.setProperty("app.server", address);
            broken.stop(0);
        }
    }

    /** The texts a person sees on the screen, in layout order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append(text.toString().trim()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Sets the pay password 123456 through PaymentPwdActivity (type 2, set) with the SMS code it asks for. */
    public static void setPayPassword(Activity pwd) {
        pwd.findViewById(R.id.tv_yzm).performClick();
        AppDriver.waitFor(() -> StubServer.lastSmsCode("13800138000") != null);
        ((EditText) pwd.findViewById(R.id.et_yzm)).setText(StubServer.lastSmsCode("13800138000"));
        ((EditText) pwd.findViewById(R.id.et_pwd2)).setText("123456");
        ((EditText) pwd.findViewById(R.id.et_pwd3)).setText("123456");
        pwd.findViewById(R.id.include_tv_right).performClick();
        AppDriver.waitFor(pwd::isFinishing);
    }
}
