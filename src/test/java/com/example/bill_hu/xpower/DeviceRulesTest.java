package com.example.bill_hu.xpower;

import com.android.volley.VolleyError;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.callback.DeviceUpdateListener;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.utility.ZoneParser;
import com.powertech.xpower.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import static com.example.bill_hu.xpower.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the device tests: error messages, shadow messages, the plug's time zone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    private static final String PLUG = "PT00000000000077";
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // VolleyErrorMapper: time-out, no connection, the server's error body, and an auth failure that
    // fetches a new session
    @Test
    public void errorMessagesByKind() {

        MainActivity main = DeviceListTest.signedIn().get();
        DeviceManager devices = DeviceManager.getInstance(main);
        // the error kinds as the request queue hands them to the app's requests
        assertEquals("Time out", message(callback -> new StringRequest(0, "https://api.devices.example/", null,
                callback::accept).deliverError(new TimeoutError())));
        assertEquals("Network error, please retry.", message(callback -> new StringRequest(0, "https://api.devices.example/", null,
                callback::accept).deliverError(new NoConnectionError())));
        assertEquals("Invalid device ID", message(callback -> devices.addDevice("PT42", failure(callback))));

        AuthManager.getInstance(main).setIdToken("expired");
        assertEquals("Unauthorized", message(callback -> devices.fetchDevices(failure(callback))));
        waitUntil(() -> !"expired".equals(AuthManager.getInstance(main).getIdToken()));
        DeviceListTest.cloudGet("https://api.devices.example/api/v3/devices");
    }

    // IotMqttClient: the dsn comes from the topic; each reported key fills DeviceManager and the listeners' map;
    // an unknown plug gives an empty map, a message without "reported" reaches no listener
    @Test
    public void shadowMessagesFillTheStore() {

        MainActivity main = DeviceListTest.signedIn().get();
        TestSupport.addPlug(main, PLUG);
        DeviceManager devices = DeviceManager.getInstance(main);
        List<Object> heard = new ArrayList<>();
        IotMqttClient mqtt = IotMqttClient.getInstance(main);
        DeviceUpdateListener listener = (dsn, changed) -> heard.addAll(List.of(dsn, new HashMap<>(changed)));
        mqtt.addMessageListener(listener);
        mqtt.subscribeToShadow("PT99999999999999");

        publish(PLUG, "{\"state\":{\"reported\":{\"eventType\":\"connected\",\"SwitchStatus\":\"1\",\"val_watt\":\"5\","
                + "\"val_whr\":\"6\",\"temp\":\"7\",\"humi\":\"8\",\"contact\":\"open\",\"FWVer\":\"9\"}}}");
        publish("PT99999999999999", "{\"state\":{\"reported\":{\"SwitchStatus\":\"1\"}}}");
        publish(PLUG, "{\"state\":{\"desired\":{\"SwitchStatus\":\"0\"}}}");
        mqtt.removeMessageListener(listener);

        assertEquals(List.of(PLUG, Map.of("eventType", "connected", "SwitchStatus", "1", "val_watt", "5", "val_whr", "6",
                "temp", "7", "humi", "8", "contact", "open"), "PT99999999999999", Map.of()), heard);
        assertEquals("connected 1 5 6 7 8 open", devices.getEventType(PLUG) + " " + devices.getSwitchStatus(PLUG) + " "
                + devices.getWattage(PLUG) + " " + devices.getWattHours(PLUG) + " " + devices.getTemperature(PLUG) + " "
                + devices.getHumidity(PLUG) + " " + devices.getContact(PLUG));
    }

    // ZoneParser finds the phone's zone in res/raw/zones (null for one not there); DeviceManager sends it
    // as TZ for a plug that reports none; the fetches answer once, for an empty account too
    @Test
    public void plugWithoutZoneGetsThePhonesZone() {

        MainActivity main = DeviceListTest.signedIn().get();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        assertNull(new ZoneParser(main.getResources().openRawResource(R.raw.zones)).getTimeZone());
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals("CET-1CEST,M3.5.0,M10.5.0/3", new ZoneParser(main.getResources().openRawResource(R.raw.zones)).getTimeZone());

        assertEquals(1, answers(DeviceManager.getInstance(main)::fetchDevices));
        DeviceListTest.addPlug(main, PLUG);
        assertEquals(1, answers(callback -> DeviceManager.getInstance(main).fetchProperties(PLUG, callback)));
        waitUntil(() -> "CET-1CEST,M3.5.0,M10.5.0/3".equals(reported(PLUG).optString("TZ")));
    }

    /** How many answers the request gets: the first and any that come with it. */
    private static int answers(Consumer<ResponseCallback> request) {

        int[] answers = {0};
        TestSupport.call(callback -> request.accept(new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answers[0]++;
                callback.onSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        }));
        waitUntil(() -> true);
        return answers[0];
    }

    /** The plug's reported properties as the cloud stand-in holds them. */
    private static JSONObject reported(String dsn) {

        try {
            return new JSONObject(DeviceListTest.cloudGet("https://api.devices.example/api/v3/devices/" + dsn + "/properties"))
                    .getJSONObject("reported");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void publish(String dsn, String message) {

        AWSIotMqttManager.deliver("$aws/things/" + dsn + "/shadow/update/accepted", message);
        waitUntil(() -> true);
    }

    /** Runs the request and returns what VolleyErrorMapper makes of its error. */
    private static String message(Consumer<Consumer<VolleyError>> request) {

        final String[] message = new String[1];
        request.accept(error -> message[0] = VolleyErrorMapper.getInstance().toErrorMessage(error));
        waitUntil(() -> message[0] != null);
        return message[0];
    }

    private static ResponseCallback failure(Consumer<VolleyError> callback) {

        return new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                throw new AssertionError(response);
            }

            @Override
            public void onError(VolleyError error) {
                callback.accept(error);
            }
        };
    }
}
