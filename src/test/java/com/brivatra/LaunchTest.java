/*
 * Runs two cold launches in one Robolectric test against the stub server. The first launch must go
 * from the splash through the guide pages to the main screen. The second launch, with the app
 * state the first one left, must go from the splash straight to the main screen.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.brivatra.ui.LuncherActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.YinDaoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchShowsTheGuideThenLaterLaunchesGoStraightToMain() throws Exception {
        AppDriver.server();
        Activity splash = AppDriver.launch();
        assertEquals(LuncherActivity.class, splash.getClass());
        // The splash's hand-over falls between 1900 and 2100 ms of idling: nothing has started at
        // 1900 ms, and the next screen has started by 2100 ms, which is also the wait used for the
        // second launch.
        AppDriver.idleFor(1900);
        assertNull(AppDriver.nextStarted());
        AppDriver.idleFor(200);
        Activity guide = AppDriver.follow();
        assertEquals(YinDaoActivity.class, guide.getClass());
        ViewPager pager = guide.findViewById(R.id.vPager);
        // The button is pressed on the third page (index 2).
        pager.setCurrentItem(2);
        guide.findViewById(R.id.btn_next).performClick();
        assertEquals(MainActivity.class, AppDriver.follow().getClass());

        AppDriver.launch();
        AppDriver.idleFor(2100);
        assertEquals(MainActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }
}
