/*
 * Opens the About screen from MainActivity's menu and checks everything it shows in one pass. That
 * means the tab titles, the version text, and a hidden view toggled by repeated taps on the about
 * box. It also covers the two link rows, each of which must start a VIEW intent, and the Credits
 * tab's text. The nextView helper takes the next started activity from the shadow, so each link
 * check sees only the intent fired by its own tap.
 */
package com.k2.backup.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.k2.backup.MainActivity;
import com.k2.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutMainTest {

    @Test
    public void aboutShowsVersionHiddenTextLinksAndCredits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // Idling runs the fragment transaction that the menu click queued, so the About views can
        // be found afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.about_tabs);
        assertEquals("About", tabs.getTabAt(0).getText().toString());
        assertEquals("Credits", tabs.getTabAt(1).getText().toString());
        assertEquals("1.0", ((TextView) main.findViewById(R.id.about_version)).getText().toString());

        View box = main.findViewById(R.id.about_box), egg = main.findViewById(R.id.egg);
        // Seven taps leave the view hidden, the eighth shows it and a ninth hides it again, which
        // pins the threshold at exactly eight taps.
        for (int i = 0; i < 7; i++) box.performClick();
        assertEquals(View.INVISIBLE, egg.getVisibility());
        box.performClick();
        assertEquals(View.VISIBLE, egg.getVisibility());
        box.performClick();
        assertEquals(View.INVISIBLE, egg.getVisibility());

        // Only the URI of each intent is compared, after nextView has checked that its action is
        // ACTION_VIEW.
        main.findViewById(R.id.play_rating_about).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.k2.backup", nextView(main));
        main.findViewById(R.id.translation_thing).performClick();
        assertEquals("http://www.getlocalization.com/backup_plus/", nextView(main));

        tabs.getTabAt(1).select();
        // Idling lets the pager settle on the selected tab before its position and fragments are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.about_pager)).getCurrentItem());
        Fragment about = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The credits fragment is found by type among the About fragment's child fragments. The
        // test returns at the first match and fails with an AssertionError if there is none.
        for (Fragment tab : about.getChildFragmentManager().getFragments()) {
            if (tab instanceof AboutCredits) {
                // This assumes the credits tab's root view is a ScrollView whose first child is
                // the TextView holding the credits string.
                TextView credits = (TextView) ((ScrollView) tab.getView()).getChildAt(0);
                assertEquals(main.getString(R.string.credits_text), credits.getText().toString());
                return;
            }
        }
        throw new AssertionError("no credits tab");
    }

    private static String nextView(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
