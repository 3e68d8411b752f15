package com.example.bill_hu.xpower;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bill_hu.xpower.activity.LoginActivity;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.NotificationHelper;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.powertech.xpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.DeviceCloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, sign out, back twice to exit: from the drawer of a signed-in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // The time format chosen in the dialog is shown and saved; the dialog that the system recreates closes on a tap
    @Test
    public void timeFormatChoiceIsSaved() {

        ActivityController<MainActivity> controller = TestSupport.signedInMain();
        MainActivity main = controller.get();
        open(main, R.id.Settings);
        main.findViewById(R.id.setting_time_layout).performClick();
        Fragment choose = TestSupport.nextDialog(main, null);
        choose.getView().findViewById(R.id.rb2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, CredentialStore.getInstance(main).getTimeFormat());
        assertEquals("24", ((TextView) main.findViewById(R.id.setting_time)).getText().toString());

        main.findViewById(R.id.setting_time_layout).performClick();
        TestSupport.nextDialog(main, choose);
        controller.recreate();
        Fragment recreated = TestSupport.nextDialog(controller.get(), null);
        recreated.getView().findViewById(R.id.rb1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    // Change password shows the typed passwords on the eye, refuses a blank and a mismatched entry, then changes it
    @Test
    public void changePasswordChecksThenChanges() {

        MainActivity main = TestSupport.signedInMain().get();
        open(main, R.id.Settings);
        main.findViewById(R.id.setting_pass_layout).performClick();
        Fragment change = TestSupport.nextDialog(main, null);
        change.getView().findViewById(R.id.show_pass).performClick();
        EditText shown = change.getView().findViewById(R.id.edittext_input1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, shown.getInputType());

        Fragment answer = confirm(main, change, TestSupport.PASSWORD, "", "");
        assertEquals(main.getString(R.string.pass_blank), message(answer));
        answer.getView().findViewById(R.id.msg_ok).performClick();
        answer = confirm(main, change, TestSupport.PASSWORD, "Changed-456", "Changed-457");
        assertEquals(main.getString(R.string.pass_match_error), message(answer));
        answer.getView().findViewById(R.id.msg_ok).performClick();
        assertEquals("success", message(confirm(main, change, TestSupport.PASSWORD, "Changed-456", "Changed-456")));

        // the next start signs in by itself with the new password
        TestSupport.mainStartedBy(TestSupport.login().get());
    }

    // Sign out drops the session and the devices, sends logout and goes back to Login, which stays on its form
    @Test
    public void signOutClearsAndGoesBackToLogin() {

        MainActivity main = TestSupport.signedInMain().get();
        DeviceManager devices = DeviceManager.getInstance(main);
        TestSupport.call(callback -> devices.addDevice("PT17410000000001", callback));
        TestSupport.call(devices::fetchDevices);
        assertEquals(1, devices.getDeviceCount());

        open(main, R.id.sign_out);
        assertEquals(0, devices.getDeviceCount());
        assertNull(AuthManager.getInstance(main).getIdentityId());
        Intent back = TestSupport.startedActivity(main, LoginActivity.class);
        assertNotNull(back);
        assertTrue(main.isFinishing());
        String install = NotificationHelper.getInstance(main).getToken();
        TestSupport.waitUntil(() -> DeviceCloudServer.loggedOut(install));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        long settled = System.currentTimeMillis() + 1000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);
        assertNull(TestSupport.startedActivity(login, MainActivity.class));
    }

    // The first Back asks, a second within 2 s closes; after 2 s it asks again
    @Test
    public void backTwiceExits() {

        MainActivity main = TestSupport.signedInMain().get();
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // the flag is static: let it reset before the next test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps a drawer item. */
    private static void open(MainActivity main, int item) {

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the three passwords into the change dialog, taps OK and returns the dialog that answers. */
    private static Fragment confirm(MainActivity main, Fragment change, String current, String next, String again) {

        ((EditText) change.getView().findViewById(R.id.edittext_input1)).setText(current);
        ((EditText) change.getView().findViewById(R.id.edittext_input2)).setText(next);
        ((EditText) change.getView().findViewById(R.id.edittext_input3)).setText(again);
        change.getView().findViewById(R.id.msg_ok).performClick();
        return TestSupport.nextDialog(main, change);
    }

    private static String message(Fragment dialog) {

        return ((TextView) dialog.getView().findViewById(R.id.m_msg)).getText().toString();
    }
}
