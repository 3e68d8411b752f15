package com.example.bill_hu.xpower;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.example.bill_hu.xpower.activity.DeviceDetail;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.powertech.xpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.HttpsURLConnection;

import standin.DeviceCloudServer;

import static com.example.bill_hu.xpower.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list, switching, live updates, the Energy tab, the banner, the session. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    private static final String SENSOR_PLUG = "PT17418520000011";
    private static final String PLUG = "PT00000000000042";

    // Empty list first; then pull to refresh lists the plugs with name, dsn, relay icon, sensor row
    @Test
    public void deviceListShowsPlugsAfterPullToRefresh() {

        MainActivity main = signedIn().get();
        RecyclerView list = main.findViewById(R.id.devlist_rcv);
        assertEquals(0, list.getChildCount());

        addPlug(main, SENSOR_PLUG);
        addPlug(main, PLUG);
        pullToRefresh(main);
        assertTrue(swipe(main).isRefreshing());
        waitUntil(() -> shown(main, PLUG) && shown(main, SENSOR_PLUG));
        assertFalse(swipe(main).isRefreshing());

        View sensor = row(main, SENSOR_PLUG);
        assertEquals("Smart Plug", text(sensor, R.id.device_name));
        assertEquals(View.VISIBLE, sensor.findViewById(R.id.device_sensor).getVisibility());
        assertEquals("24.5 55.0 closed", text(sensor, R.id.temp) + " " + text(sensor, R.id.humi) + " " + text(sensor, R.id.contact));
        View plug = row(main, PLUG);
        assertEquals("Smart Plug", text(plug, R.id.device_name));
        assertEquals(View.GONE, plug.findViewById(R.id.device_sensor).getVisibility());
    }

    // The list's relay button and the Energy tab's relay item switch the plug; icons follow the shadow update
    @Test
    public void relayButtonsSwitchThePlug() {

        MainActivity main = mainWithPlug();
        row(main, PLUG).findViewById(R.id.relay_button).performClick();
        waitUntil(() -> icon(row(main, PLUG)) == R.drawable.btn_device_on_press2);

        DeviceDetail detail = openDetail(main);
        assertEquals(R.drawable.btn_device_on_press2, menuIcon(detail, R.id.relay_btn));
        tapMenu(detail, R.id.relay_btn);
        waitUntil(() -> menuIcon(detail, R.id.relay_btn) == R.drawable.btn_device_off);
        assertEquals("0", DeviceManager.getInstance(main).getSwitchStatus(PLUG));
    }

    // Back on the list after another plug is added (its own properties only), the plug listed before still switches
    @Test
    public void listedPlugStillSwitchesAfterAnotherIsAdded() {

        ActivityController<MainActivity> controller = signedIn();
        MainActivity main = controller.get();
        addPlug(main, PLUG);
        pullToRefresh(main);
        waitUntil(() -> shown(main, PLUG) && !swipe(main).isRefreshing());

        TestSupport.addPlug(main, SENSOR_PLUG);
        controller.pause().resume();
        waitUntil(() -> "connected".equals(DeviceManager.getInstance(main).getEventType(PLUG)));
        row(main, PLUG).findViewById(R.id.relay_button).performClick();
        waitUntil(() -> icon(row(main, PLUG)) == R.drawable.btn_device_on_press2);
    }

    // A row bound before its plug's properties arrive (as when the plug above it was removed) opens its own plug
    @Test
    public void rowWithoutPropertiesOpensItsOwnPlug() {

        MainActivity main = mainWithPlug();
        String other = "PT00000000000043";
        addPlug(main, other);
        pullToRefresh(main);
        waitUntil(() -> shown(main, PLUG) && shown(main, other) && !swipe(main).isRefreshing());
        RecyclerView list = main.findViewById(R.id.devlist_rcv);
        String removed = text(list.getChildAt(0), R.id.device_dsn);
        String kept = removed.equals(PLUG) ? other : PLUG;

        DeviceManager devices = DeviceManager.getInstance(main);
        TestSupport.call(callback -> devices.removeDevice(removed, callback));
        TestSupport.call(devices::fetchDevices);
        list.getAdapter().notifyDataSetChanged();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(R.drawable.btn_device_offline, icon(row(main, kept)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        row(main, kept).performClick();
        assertEquals(kept, TestSupport.startedActivity(main, DeviceDetail.class).getStringExtra("dsn"));
    }

    // A reported change on the shadow topic updates the store, the list and the Energy tab
    @Test
    public void shadowUpdateRedrawsListAndEnergyTab() {

        MainActivity main = mainWithPlug();
        DeviceDetail detail = openDetail(main);
        AWSIotMqttManager.deliver("$aws/things/" + PLUG + "/shadow/update/accepted",
                "{\"state\":{\"reported\":{\"eventType\":\"disconnected\",\"val_watt\":\"12.34\"}}}");
        waitUntil(() -> true);

        assertEquals("disconnected", DeviceManager.getInstance(main).getEventType(PLUG));
        assertEquals(R.drawable.btn_device_offline, icon(row(main, PLUG)));
        assertEquals("12.3", ((TextView) detail.findViewById(R.id.power)).getText().toString());
        assertEquals(R.drawable.btn_device_offline, menuIcon(detail, R.id.relay_btn));
    }

    // Tapping a plug opens its Energy tab with power and energy; the refresh item fetches them again
    @Test
    public void energyTabShowsPowerAndRefreshes() throws Exception {

        MainActivity main = mainWithPlug();
        DeviceDetail detail = openDetail(main);
        TextView power = detail.findViewById(R.id.power);
        TextView usage = detail.findViewById(R.id.usage);
        assertEquals("Energy", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("0.0 0.0", power.getText() + " " + usage.getText());

        DeviceCloudServer.report(PLUG, "val_watt", "60.04");
        DeviceCloudServer.report(PLUG, "val_whr", "1.5");
        tapMenu(detail, R.id.refresh);
        waitUntil(() -> menuIcon(detail, R.id.refresh) == R.drawable.btn_top_refresh);
        assertEquals("60.0 1.5", power.getText() + " " + usage.getText());
    }

    // Losing the connection shows the banner on the list and on the device screen; it hides when back
    @Test
    public void connectivityBannerFollowsTheNetwork() {

        MainActivity main = mainWithPlug();
        DeviceDetail detail = openDetail(main);
        View mainBanner = main.findViewById(R.id.network_error);
        View detailBanner = detail.findViewById(R.id.network_error);
        assertEquals(View.GONE, mainBanner.getVisibility());

        setNetwork(false);
        assertEquals(View.VISIBLE, mainBanner.getVisibility());
        assertEquals(View.VISIBLE, detailBanner.getVisibility());
        setNetwork(true);
        assertEquals(View.GONE, mainBanner.getVisibility());
        assertEquals(View.GONE, detailBanner.getVisibility());
    }

    // The first start creates the IoT policy, the next one fetches it; each connects, subscribes the
    // plugs and starts the 20-minute credential refresh
    @Test
    public void sessionUpkeepAfterSignIn() {

        Set<Thread> loops = refreshLoops();
        ActivityController<MainActivity> first = signedIn();
        String policies = "{\"policies\":[\"iot-policy-" + AuthManager.getInstance(first.get()).getIdentityId() + "\"]}";
        assertEquals(policies, cloudGet("https://api.example/api/v3/iot/ws/policies"));
        addPlug(first.get(), PLUG);
        first.pause().stop().destroy();

        MainActivity next = TestSupport.mainStartedBy(TestSupport.login().get()).get();
        waitUntil(() -> shown(next, PLUG));
        // the fetches this start makes answer with the relay off: let them all arrive first
        int[] answers = {-1};
        waitUntil(() -> {
            int now = ShadowLog.getLogsForTag("DeviceManager").size();
            boolean quiet = now == answers[0];
            answers[0] = now;
            LockSupport.parkNanos(300_000_000L);
            return quiet;
        });
        assertEquals(policies, cloudGet("https://api.example/api/v3/iot/ws/policies"));
        DeviceManager.getInstance(next).setRelay(PLUG, 1, null);
        waitUntil(() -> "1".equals(DeviceManager.getInstance(next).getSwitchStatus(PLUG)));
        Set<Thread> started = refreshLoops();
        started.removeAll(loops);
        assertEquals(2, started.size());
    }

    // A policy fetch that the server refuses at the start is shown, and fetches a new session
    @Test
    public void refusedPolicyFetchIsShown() {

        MainActivity main = mainWithPlug();
        AuthManager.getInstance(main).setIdToken("expired");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> "Unauthorized".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> !"expired".equals(AuthManager.getInstance(main).getIdToken()));
    }

    /** Signed in on the device list, the MQTT connection made and the list's fetches done. */
    static ActivityController<MainActivity> signedIn() {

        ActivityController<MainActivity> main = TestSupport.signedInMain();
        waitUntil(() -> ShadowLog.getLogsForTag("AwsMqttConnect").stream().anyMatch(item -> item.msg.endsWith(": Connected")));
        LockSupport.parkNanos(100_000_000L); // real time, for the MQTT thread to post the list's refresh
        waitUntil(() -> swipe(main.get()) != null && !swipe(main.get()).isRefreshing());
        return main;
    }

    private static MainActivity mainWithPlug() {

        MainActivity main = signedIn().get();
        addPlug(main, PLUG);
        pullToRefresh(main);
        waitUntil(() -> shown(main, PLUG) && !swipe(main).isRefreshing());
        return main;
    }

    /** Puts the plug on the user's account as the add-plug screens do (the list is left to fetch it). */
    static void addPlug(Activity activity, String dsn) {

        TestSupport.call(callback -> DeviceManager.getInstance(activity).addDevice(dsn, callback));
    }

    /** A finger pulls the list down; the spinner's settle animation (not run on the JVM) then ends. */
    private static void pullToRefresh(MainActivity main) {

        SwipeRefreshLayout swipe = swipe(main);
        long now = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y <= 810; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 810, 0));
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (swipe.getChildAt(i).getAnimation() != null)
                    end.invoke(swipe.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the plug's row and sets up the screen it starts. */
    private static DeviceDetail openDetail(MainActivity main) {

        // ClickGuard keeps the last tap's time across tests while each test's clock starts anew
        waitUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            row(main, PLUG).performClick();
            return TestSupport.startedActivity(main, DeviceDetail.class) != null;
        });
        Intent intent = TestSupport.startedActivity(main, DeviceDetail.class);
        DeviceDetail detail = Robolectric.buildActivity(DeviceDetail.class, intent).setup().get();
        waitUntil(() -> true);
        return detail;
    }

    private static void setNetwork(boolean up) {

        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> true);
    }

    /** GET on the cloud stand-in with the signed-in user's token. */
    static String cloudGet(String url) {

        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", AuthManager.getInstance(null).getIdToken());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Threads asleep in IotMqttClient's credential refresh loop. */
    private static Set<Thread> refreshLoops() {

        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(IotMqttClient.class.getName() + "$"))
                        && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("sleep")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    private static void tapMenu(DeviceDetail detail, int item) {

        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static int menuIcon(DeviceDetail detail, int item) {

        return shadowOf(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(item).getIcon()).getCreatedFromResId();
    }

    private static SwipeRefreshLayout swipe(MainActivity main) {

        return main.findViewById(R.id.devlist_swipe_refresh);
    }

    /** The list row showing this dsn, or null. */
    private static View row(MainActivity main, String dsn) {

        RecyclerView list = main.findViewById(R.id.devlist_rcv);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.device_dsn).equals(dsn))
                return list.getChildAt(i);
        }
        return null;
    }

    /** The plug's row is there with its properties: a connected plug that is off. */
    private static boolean shown(MainActivity main, String dsn) {

        return row(main, dsn) != null && icon(row(main, dsn)) == R.drawable.btn_device_off;
    }

    private static String text(View row, int id) {

        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {

        return shadowOf(((ImageButton) row.findViewById(R.id.relay_button)).getDrawable()).getCreatedFromResId();
    }
}
