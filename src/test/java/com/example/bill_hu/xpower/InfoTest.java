/*
 * The drawer's Tutorial and About screens are checked on a signed-in MainActivity: open picks the
 * item in the drawer, and each test waits until its screen's views exist before reading them. The
 * tutorial test pages forward to the last page and back again, checking the title, the six dots
 * and both arrows at every step.
 */
package com.example.bill_hu.xpower;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bill_hu.xpower.activity.MainActivity;
import com.powertech.xpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Tutorial and About screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    // Six pages; the title, the highlighted dot and the arrows follow the page, forward and back
    @Test
    public void tutorialDotsAndArrowsFollowThePage() {

        MainActivity main = open(R.id.Tutorial);
        TestSupport.waitUntil(() -> main.findViewById(R.id.tip_group) != null);
        int[] titles = {R.string.Tutorials_WiFi_P0, R.string.Tutorials_WiFi_P1, R.string.Tutorials_WiFi_P2,
                R.string.Tutorials_WiFi_P3, R.string.Tutorials_WiFi_P4, R.string.Tutorials_WiFi_P5};
        // Forward to page 5 and back to 0: a rising page clicks the forward arrow and a falling
        // one the back arrow, so step 6 (5 to 4) taps back.
        int[] pages = {0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0};
        for (int step = 0; step < pages.length; step++) {
            if (step > 0)
                main.findViewById(pages[step] > pages[step - 1] ? R.id.tutorial_arrow_im : R.id.tutorial_back_im).performClick();
            // An always-true wait only lets queued main-thread work run before the checks.
            TestSupport.waitUntil(() -> true);
            int page = pages[step];
            assertEquals(main.getString(titles[page]), ((TextView) main.findViewById(R.id.tutorial_title_tx)).getText().toString());
            LinearLayout dots = main.findViewById(R.id.tip_group);
            assertEquals(6, dots.getChildCount());
            for (int i = 0; i < 6; i++)
                assertEquals(i == page ? R.drawable.page_now : R.drawable.page,
                        shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
            // The arrows hide at the ends: back on page 0, forward on page 5.
            assertEquals(page > 0 ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.tutorial_back_im).getVisibility());
            assertEquals(page < 5 ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.tutorial_arrow_im).getVisibility());
        }
    }

    // About shows "V" and the manifest's versionName
    @Test
    public void aboutShowsTheVersion() throws Exception {

        MainActivity main = open(R.id.about);
        TestSupport.waitUntil(() -> main.findViewById(R.id.about_ver) != null);
        // Read from the package manager, so the expected text follows the manifest.
        String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        assertEquals("V" + versionName, ((TextView) main.findViewById(R.id.about_ver)).getText().toString());
    }

    /** A signed-in user picks this item in the drawer. */
    private static MainActivity open(int item) {

        MainActivity main = TestSupport.signedInMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return main;
    }
}
