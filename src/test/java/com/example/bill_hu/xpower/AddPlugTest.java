package com.example.bill_hu.xpower;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.activity.WiFiActivity;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.cloud.WifiProvisioner;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.powertech.xpower.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import standin.PlugServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a plug. The phone is Robolectric's: its Wi-Fi radio joins a network when the app
 * enables it and reconnects, its camera is described to it here and shows the plug's QR code as a
 * preview frame, and the plug is standin.PlugServer, which knows the home network's password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddPlugTest {

    private PlugServer plug;
    private WifiManager wifi;
    /** The networks the phone has been on, in order. */
    private final List<String> joined = new ArrayList<>();

    @After
    public void stopPlug() {
        if (plug != null)
            plug.stop();
    }

    // The plug's code names its network; the plug gets the home credentials and ends up in the user's devices;
    // the phone's other saved network stays
    @Test
    public void qrCodeAddsThePlug() throws Exception {

        phoneOnHomeNetwork("PT17420000000041", "home-pw");
        WiFiActivity setup = qrScreen(TestSupport.signedInMain());
        show(scanner(setup), "ABCDEF12ab34");
        run(() -> dialog(setup) != null);
        View form = dialog(setup).getView();
        assertEquals("HomeNet", ((EditText) form.findViewById(R.id.wifi_ssid)).getText().toString());
        assertEquals("home-pw", ((EditText) form.findViewById(R.id.wifi_pass)).getText().toString());
        form.findViewById(R.id.wifi_confirm).performClick();

        run(setup::isFinishing);
        assertEquals(Arrays.asList("\"HomeNet\"", "\"SmartPlug-12AB34\"", "\"HomeNet\""), joined);
        assertNotNull(DeviceManager.getInstance(setup).getMac("PT17420000000041"));
        assertEquals("connected", DeviceManager.getInstance(setup).getEventType("PT17420000000041"));
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(network -> network.SSID.equals("\"HomeNet-Guest\"")));
    }

    // Wrong password: the plug cannot join the home network; the phone goes back to it and shows the plug's message
    @Test
    public void wrongPasswordEndsInThePlugsMessage() throws Exception {

        phoneOnHomeNetwork("PT17420000000042", "old-pw");
        WiFiActivity setup = qrScreen(TestSupport.signedInMain());
        show(scanner(setup), "ABCDEF12ab34");
        run(() -> dialog(setup) != null);
        dialog(setup).getView().findViewById(R.id.wifi_confirm).performClick();

        run(() -> dialog(setup) instanceof MessageDialog && dialog(setup).getView() != null);
        run(() -> "\"HomeNet\"".equals(wifi.getConnectionInfo().getSSID()));
        assertEquals(Arrays.asList("\"HomeNet\"", "\"SmartPlug-12AB34\"", "\"HomeNet\""), joined);
        TextView message = dialog(setup).getView().findViewById(R.id.m_msg);
        assertEquals(setup.getString(R.string.wifi_pass_error), message.getText().toString());
        assertNull(DeviceManager.getInstance(setup).getMac("PT17420000000042"));
        dialog(setup).getView().findViewById(R.id.msg_ok).performClick();
        assertTrue(setup.isFinishing());
    }

    // The list shows only SmartPlug networks, strongest first, with lock and signal icons; a tap adds that plug
    @Test
    public void wifiListAddsTheTappedPlug() throws Exception {

        phoneOnHomeNetwork("PT17420000000043", "home-pw");
        List<ScanResult> air = new ArrayList<ScanResult>() {
            @Override
            public void clear() {
                // a device hands the app a copy of its scan results: clearing that copy leaves the radio's
            }
        };
        air.addAll(Arrays.asList(network("SmartPlug-CCCCCC", "[ESS]", -80), network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -30),
                network("SmartPlug-DDDDDD", "[WPA2-PSK-CCMP][ESS]", -100), network("SmartPlug-AAAAAA", "[WPA2-PSK-CCMP][ESS]", -50),
                network("SmartPlug-BBBBBB", "[WPA-PSK-TKIP][ESS]", -70)));
        shadowOf(wifi).setScanResults(air);
        WiFiActivity setup = qrScreen(TestSupport.signedInMain());
        View link = setup.findViewById(R.id.no_qrcode_tx);
        run(() -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        run(() -> setup.findViewById(R.id.wifi_rcv) != null
                && ((RecyclerView) setup.findViewById(R.id.wifi_rcv)).getChildCount() > 0);

        RecyclerView list = setup.findViewById(R.id.wifi_rcv);
        String[] ssids = {"SmartPlug-AAAAAA", "SmartPlug-BBBBBB", "SmartPlug-CCCCCC", "SmartPlug-DDDDDD"};
        int[] signals = {R.drawable.wifi_sig4, R.drawable.wifi_sig3, R.drawable.wifi_sig2, R.drawable.wifi_sig1};
        int[] locks = {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE};
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertEquals(ssids[i], ((TextView) row.findViewById(R.id.card_ssid)).getText().toString());
            assertEquals(signals[i], shadowOf(((ImageView) row.findViewById(R.id.card_signal)).getDrawable()).getCreatedFromResId());
            assertEquals(locks[i], row.findViewById(R.id.card_lock).getVisibility());
        }

        list.getChildAt(0).performClick();
        run(() -> dialog(setup) != null);
        dialog(setup).getView().findViewById(R.id.wifi_confirm).performClick();
        run(setup::isFinishing);
        assertEquals(Arrays.asList("\"HomeNet\"", "\"SmartPlug-AAAAAA\"", "\"HomeNet\""), joined);
        assertNotNull(DeviceManager.getInstance(setup).getMac("PT17420000000043"));
    }

    // A plug request that used up its tries leaves the next setup its own tries
    @Test
    public void plugRequestTriesAgainAfterAFailedSetup() throws Exception {

        phoneOnHomeNetwork("PT17420000000044", "home-pw");
        Application app = RuntimeEnvironment.getApplication();
        String plugAddress = CredentialStore.getInstance(app).read("plug_address");
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        CredentialStore.getInstance(app).save("plug_address", "127.0.0.1:" + gone.getLocalPort());
        WifiProvisioner provisioner = new WifiProvisioner(app);
        String[] answer = new String[1];
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onError(VolleyError error) {
                answer[0] = "error";
            }
        };
        provisioner.fetchDeviceInfo(callback);
        run(() -> answer[0] != null);
        assertEquals("error", answer[0]);

        answer[0] = null;
        provisioner.fetchDeviceInfo(callback);
        run(() -> ShadowLog.getLogsForTag("WifiProvision").size() == 16);
        CredentialStore.getInstance(app).save("plug_address", plugAddress);
        run(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("PT17420000000044"));
    }

    /**
     * The phone's part: Wi-Fi on and joined to HomeNet (whose password the app saved as savedPassword), HomeNet-Guest
     * saved too, a back camera, camera and location allowed; the plug knows HomeNet's password "home-pw".
     */
    private void phoneOnHomeNetwork(String dsn, String savedPassword) throws Exception {

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration guest = new WifiConfiguration();
        guest.SSID = "\"HomeNet-Guest\"";
        wifi.addNetwork(guest);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        wifi.enableNetwork(wifi.addNetwork(home), true);
        wifi.reconnect();

        plug = new PlugServer(dsn, Collections.singletonMap("HomeNet", "home-pw"));
        plug.start();
        CredentialStore.getInstance(app).save("plug_address", "127.0.0.1:" + plug.getPort());
        CredentialStore.getInstance(app).save("HomeNet", savedPassword);
    }

    /** Device list toolbar Add, then the tutorial's Next: the QR scan screen with its camera running. */
    private WiFiActivity qrScreen(ActivityController<MainActivity> main) {

        TestSupport.waitUntil(() -> main.get().findViewById(R.id.devlist_swipe_refresh) != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.add, 0);
        Intent intent = TestSupport.startedActivity(main.get(), WiFiActivity.class);
        WiFiActivity setup = Robolectric.buildActivity(WiFiActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.next).performClick();
        // the camera opens on its own thread, then the scanner lays out its preview
        run(() -> scanner(setup) != null && scanner(setup).getChildCount() > 0);
        return setup;
    }

    private static ZXingScannerView scanner(WiFiActivity setup) {
        FrameLayout frame = setup.findViewById(R.id.zxing_view);
        return frame == null || frame.getChildCount() == 0 ? null : (ZXingScannerView) frame.getChildAt(0);
    }

    private static DialogFragment dialog(WiFiActivity setup) {
        return (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /**
     * The camera's part: one preview frame (Y plane) with the QR code in the middle, handed to the scanner as the
     * camera does. The shadow camera gives no handle on the one the scanner opened; this one has its parameters.
     */
    private static void show(ZXingScannerView scanner, String text) throws Exception {

        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int left = (size.width - 200) / 2, top = (size.height - 200) / 2;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y))
                    frame[(top + y) * size.width + left + x] = 0;
        scanner.onPreviewFrame(frame, camera);
    }

    /**
     * Runs the main looper and its clock 100 ms a step (the app waits 1 s and 5 s between steps) until done,
     * noting each network the phone joins.
     */
    private void run(BooleanSupplier done) {

        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            String ssid = wifi.getConnectionInfo().getSSID();
            if (joined.isEmpty() || !joined.get(joined.size() - 1).equals(ssid))
                joined.add(ssid);
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
