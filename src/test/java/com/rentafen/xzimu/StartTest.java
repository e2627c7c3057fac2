/*
 * Starts a stub backend through TestSupport and opens the welcome screen. It waits until the agree
 * button is enabled, clicks it, and builds MainActivity from the very intent that the click
 * started. The main screen must then show three tabs with their titles and a pager adapter with
 * three pages, after which the stub is stopped.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rentafen.xzimu.activity.MainActivity;
import com.rentafen.xzimu.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.StubBackend;

/** The first start shows the welcome screen; agreeing leads to the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsWelcomeThenMainTabs() throws Exception {
        // startBackend points the app at a fresh stub and clears the session left by an earlier
        // test.
        StubBackend backend = TestSupport.startBackend();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.agreeButton.isShown());
        assertTrue(welcome.exitButton.isShown());
        assertFalse(welcome.isFinishing());

        // The click waits until the agree button is enabled; idleUntil runs the looper in 100 ms
        // steps for up to 10 s to get there.
        TestSupport.idleUntil(welcome.agreeButton::isEnabled);
        welcome.agreeButton.performClick();
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building MainActivity from the captured intent gives it exactly the extras that the
        // welcome screen passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {main.getString(R.string.tab_local_video), main.getString(R.string.tab_network), main.getString(R.string.tab_mine)};
        for (int i = 0; i < 3; i++) {
            // Each tab has a custom view, and its title sits in the tab_text view inside it.
            TextView text = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text);
            assertEquals(titles[i], text.getText().toString());
        }
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        backend.stop();
    }
}
