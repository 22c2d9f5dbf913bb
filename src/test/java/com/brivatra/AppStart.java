package com.brivatra;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android does (BaseApp, then the launcher activity), follows the
 * first launch through the splash and the guide into the main screen, and prints each screen.
 * Run it with the command in README.md; the test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.server();
        Activity splash = AppDriver.launch();
        show(splash);
        AppDriver.idleFor(2000);
        Activity guide = AppDriver.follow();
        show(guide);
        ViewPager pager = guide.findViewById(R.id.vPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppDriver.idle();
        show(guide);
        guide.findViewById(R.id.btn_next).performClick();
        Activity main = AppDriver.follow();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("¥"));
        show(main);
        File png = AppDriver.screenshot(main, new File("target/screenshots/main.png"));
        System.out.println("screenshot: " + png.getPath());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println(AppDriver.texts(activity));
    }
}
