package com.example.bill_hu.xpower;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.bill_hu.xpower.activity.DeviceDetail;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.callback.DeviceUpdateListener;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.cloud.NotificationHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.powertech.xpower.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Timer and device settings, on the DeviceDetail tabs of a plug added to a new account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabsTest {

    static final String DSN = "PT17000000000001";
    static final String OTHER = "257,258,259,260,261,262,263,264,265,266,267,268,"
            + "513,514,515,516,517,518,519,520,521,522,523,524,525,769,770";

    /** The device list of the last {@link #openDetail}. */
    static ActivityController<MainActivity> main;

    /** A new user adds a plug as the add-plug screens do, taps its row in the list, and the detail opens on a tab. */
    static ActivityController<DeviceDetail> openDetail(int tab) {
        main = TestSupport.signedInMain();
        TestSupport.addPlug(main.get(), DSN);
        main.pause().resume();
        RecyclerView list = main.get().findViewById(R.id.devlist_rcv);
        // a row bound while the list refetches has no click listener yet: tap again once it is redrawn
        TestSupport.waitUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            if (list.getChildCount() == 1)
                list.getChildAt(0).performClick();
            return TestSupport.startedActivity(main.get(), DeviceDetail.class) != null;
        });
        Intent intent = TestSupport.startedActivity(main.get(), DeviceDetail.class);
        ActivityController<DeviceDetail> detail = Robolectric.buildActivity(DeviceDetail.class, intent).setup();
        select(detail, tab);
        return detail;
    }

    /** Taps a tab (another tab first, so an open tab is left and entered again, which reloads it). */
    static void select(ActivityController<DeviceDetail> detail, int tab) {
        TabLayout tabs = detail.get().findViewById(R.id.detail_tab);
        tabs.getTabAt(tab == 0 ? 1 : 0).select();
        tabs.getTabAt(tab).select();
        TestSupport.waitUntil(() -> true);
    }

    /** A tap that the app's click guard lets through. */
    static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        TestSupport.waitUntil(() -> true);
    }

    static void tapMenu(ActivityController<?> activity, int item) {
        Toolbar toolbar = activity.get().findViewById(R.id.toolbar);
        TestSupport.waitUntil(() -> toolbar.getMenu().findItem(item).isVisible());
        tap(toolbar.findViewById(item));
    }

    /** What the device cloud holds for this user, read as the app reads it. */
    static String cloud(String method, String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("https://api.devicecloud.example" + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", AuthManager.getInstance(null).getIdToken());
            if (body != null) {
                http.setDoOutput(true);
                http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The notification codes the cloud holds for this phone and the plug, fetched as the Settings tab does. */
    static String codes() {
        return TestSupport.call(callback -> NotificationHelper.getInstance(null).fetchNotificationCode(DSN, callback));
    }

    private static String timerText(ActivityController<DeviceDetail> detail) {
        return ((TextView) detail.get().findViewById(R.id.tm_trigget_date_tx)).getText().toString();
    }

    private static String menuTitle(ActivityController<DeviceDetail> detail) {
        Toolbar toolbar = detail.get().findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.save).getTitle().toString();
    }

    // Start arms the timer for the picked time and shows when it triggers; Cancel clears it
    @Test
    public void timerStartsAndCancels() throws Exception {
        ActivityController<DeviceDetail> detail = openDetail(2);
        TestSupport.waitUntil(() -> menuTitle(detail).equals("Start"));
        TimePicker picker = detail.get().findViewById(R.id.tm_timePicker);
        picker.setHour(1);
        picker.setMinute(30);
        long now = System.currentTimeMillis() / 1000;
        tapMenu(detail, R.id.save);

        TestSupport.waitUntil(() -> menuTitle(detail).equals("Cancel"));
        JSONObject timer = new JSONObject(cloud("GET", "/api/v3/devices/" + DSN + "/timer", null));
        assertEquals(90, timer.getInt("timer"));
        long ts = timer.getLong("ts");
        assertTrue(ts >= now + 5400 && ts <= now + 5410);
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(ts * 1000) + " on "
                + new SimpleDateFormat("MMM. dd, yyyy", Locale.ENGLISH).format(ts * 1000), timerText(detail));
        assertEquals(View.GONE, picker.getVisibility());

        tapMenu(detail, R.id.save);
        TestSupport.waitUntil(() -> menuTitle(detail).equals("Start"));
        assertEquals("{\"timer\":0,\"ts\":0}", cloud("GET", "/api/v3/devices/" + DSN + "/timer", null));
        assertEquals(View.VISIBLE, picker.getVisibility());
    }

    // Turn Off is sent as negative minutes, and a fetched negative count shows Turn Off again, locked
    @Test
    public void timerTurnOffIsNegativeMinutes() throws Exception {
        ActivityController<DeviceDetail> detail = openDetail(2);
        TestSupport.waitUntil(() -> menuTitle(detail).equals("Start"));
        TextView relay = detail.get().findViewById(R.id.tm_relay_tx);
        tap(relay);
        assertEquals("Turn Off", relay.getText().toString());
        tapMenu(detail, R.id.save);
        TestSupport.waitUntil(() -> menuTitle(detail).equals("Cancel"));
        assertEquals(-1, new JSONObject(cloud("GET", "/api/v3/devices/" + DSN + "/timer", null)).getInt("timer"));

        select(detail, 2);
        View progress = detail.get().findViewById(R.id.tm_processbar);
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals("Cancel", menuTitle(detail));
        assertEquals("Turn Off", relay.getText().toString());
        assertFalse(relay.isEnabled());
    }

    // Shows dsn and name; Save renames; a notification switch writes its codes; Remove returns to the list
    @Test
    public void deviceSettingsRenameNotifyAndRemove() throws Exception {
        ActivityController<DeviceDetail> detail = openDetail(3);
        assertEquals(DSN, ((TextView) detail.get().findViewById(R.id.dev_set_dsn_tx)).getText().toString());
        EditText name = detail.get().findViewById(R.id.dev_set_device_name_tx);
        assertEquals("Smart Plug", name.getText().toString());
        name.setText("Kettle");
        tapMenu(detail, R.id.save);
        TestSupport.waitUntil(() -> cloud("GET", "/api/v3/devices", null).contains("\"friendlyName\":\"Kettle\""));

        Switch relay = detail.get().findViewById(R.id.dev_set_relay_sw);
        TestSupport.waitUntil(() -> relay.getVisibility() == View.VISIBLE);
        tap(relay);
        TestSupport.waitUntil(() -> codes().equals("{\"code\":\"98,99\"}"));
        String install = NotificationHelper.getInstance(null).getToken();
        assertTrue(ShadowLog.getLogsForTag("DeviceSettingsFragment").stream().noneMatch(item -> item.msg.contains(install)));

        boolean[] updated = new boolean[1];
        DeviceUpdateListener listener = new DeviceUpdateListener() {
            @Override
            public void onDeviceUpdate(String dsn, Map<String, String> changed) {
                updated[0] = true;
            }
        };
        IotMqttClient.getInstance(null).addMessageListener(listener);
        tap(detail.get().findViewById(R.id.dev_set_rm_btn));
        DialogFragment dialog = (DialogFragment) detail.get().getSupportFragmentManager().findFragmentByTag("dialog");
        tap(dialog.getDialog().findViewById(R.id.msg_ok));
        TestSupport.waitUntil(() -> detail.get().isFinishing());
        main.pause().resume();
        RecyclerView list = main.get().findViewById(R.id.devlist_rcv);
        TestSupport.waitUntil(() -> list.getChildCount() == 0);
        assertEquals("[]", cloud("GET", "/api/v3/devices", null));
        TestSupport.waitUntil(() -> codes().equals("{\"code\":\"\"}"));
        AWSIotMqttManager.deliver("$aws/things/" + DSN + "/shadow/update/accepted", "{\"state\":{\"reported\":{}}}");
        IotMqttClient.getInstance(null).removeMessageListener(listener);
        assertFalse(updated[0]);
    }

    // The switches follow the exact code string: one group (the other then off), both groups in either order; a partial group is off
    @Test
    public void notificationSwitchesMatchCodeStrings() {
        ActivityController<DeviceDetail> detail = openDetail(3);
        assertEquals("false false", switches(detail));
        submit(OTHER, 1);
        assertEquals("false true", switches(detail));
        submit("98,99", 1);
        assertEquals("true true", switches(detail));
        submit(OTHER + ",98,99", 3);
        submit("98,99,257,258", 1);
        assertEquals("false false", switches(detail));
        submit(OTHER, 1);
        assertEquals("true true", switches(detail));
        submit(OTHER, 3);
        assertEquals("true false", switches(detail));
    }

    /** Codes this phone asks the cloud for, sent as the Settings tab sends them (1 adds, 3 removes). */
    private static void submit(String codes, int method) {
        TestSupport.call(callback -> NotificationHelper.getInstance(null).submitNotificationCode(DSN, codes, method, callback));
    }

    /** The two notification switches once the Settings tab, entered again, has read the codes. */
    private static String switches(ActivityController<DeviceDetail> detail) {
        select(detail, 3);
        Switch relay = detail.get().findViewById(R.id.dev_set_relay_sw);
        Switch other = detail.get().findViewById(R.id.dev_set_other_sw);
        TestSupport.waitUntil(() -> relay.getVisibility() == View.VISIBLE);
        return relay.isChecked() + " " + other.isChecked();
    }
}
