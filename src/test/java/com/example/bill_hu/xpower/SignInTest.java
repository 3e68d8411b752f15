/*
 * Checks that a newly signed-up, confirmed user who signs in through the login screen ends up on a
 * set-up MainActivity showing both the device list and the navigation header.
 */
package com.example.bill_hu.xpower;

import com.example.bill_hu.xpower.activity.MainActivity;
import com.powertech.xpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    // A confirmed user signs in from the login screen and lands on the device list
    @Test
    public void signInOpensMainWithTheUser() {

        ActivityController<MainActivity> main = TestSupport.signedInMain();
        // Runs the main looper until the device list's swipe-refresh view is in the layout, so the
        // header lookup below sees the inflated screen; fails after 15 s.
        TestSupport.waitUntil(() -> main.get().findViewById(R.id.devlist_swipe_refresh) != null);
        TextView header = main.get().findViewById(R.id.nav_header_app_name);
        assertNotNull(header);
    }
}
