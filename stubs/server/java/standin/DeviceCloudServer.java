// Stand-in for the device cloud the app calls at https://api.devices.example, https://api.example and
// https://api.devicecloud.example (devices, properties, relay, TZ, refresh, names, add/remove, logout,
// notification codes, IoT policies, schedules, timer): one HTTPS server on port 443 of the loopback address that
// the hosts file gives those names (127.0.0.1 unless the build's cloud.address says otherwise), state in memory per
// user, the user read from the id token in the Authorization header. Reported changes go out on the device's
// shadow topic through the MQTT stand-in.
package standin;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCloudServer {

    // The two ids DeviceListFragment shows with the sensor row (temp, humi, contact).
    private static final List<String> SENSOR_DSNS = Arrays.asList("PT17418520000011", "PT17419250000003");

    // /api/v3/devices/<dsn>/... and /api/v4/devices/<dsn>/...; notification/code is its own route.
    private static final Pattern DEVICE_PATH = Pattern.compile("(/api/v[34]/devices/)(?!notification/)([^/]+)(/.+)");

    private static HttpsServer server;
    private static final Map<String, User> users = new HashMap<>();
    private static final List<String> loggedOut = new ArrayList<>();

    private static class User {
        Map<String, Device> devices = new LinkedHashMap<>();
        Map<String, List<String>> codes = new HashMap<>();
        JSONArray policies = new JSONArray();
    }

    private static class Device {
        JSONObject info = new JSONObject();
        JSONObject reported = new JSONObject();
        JSONObject schedules = new JSONObject();
        JSONObject timer = new JSONObject();
    }

    public static synchronized void start() {
        if (server != null)
            return;
        try {
            char[] password = System.getProperty("tls.password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("tls.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.devices.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", DeviceCloudServer::handle);
            // a worker per exchange: one slow or abandoned connection must not hold up the others
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every user's devices, codes and policies. */
    public static synchronized void reset() {
        users.clear();
        loggedOut.clear();
    }

    /** Whether a logout came for this push token (the install's uuid). */
    public static synchronized boolean loggedOut(String uuid) {
        return loggedOut.contains(uuid);
    }

    /** A plug with this id reports a new reading (e.g. val_watt) to the cloud; no shadow message goes out. */
    public static synchronized void report(String dsn, String key, String value) throws JSONException {
        for (User user : users.values()) {
            if (user.devices.containsKey(dsn))
                user.devices.get(dsn).reported.put(key, value);
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        // The app signs the user out before it sends logout, so logout comes without an id token: the
        // push token in its body names the install that no longer gets pushes.
        if (exchange.getRequestURI().getPath().equals("/api/v3/logout")) {
            try {
                loggedOut.add(body(exchange).getString("uuid"));
            } catch (JSONException e) {
                send(exchange, 400, "{\"errorMessage\":" + JSONObject.quote(e.getMessage()) + "}");
                return;
            }
            send(exchange, 200, "{}");
            return;
        }
        String name = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (name == null) {
            send(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        if (!users.containsKey(name))
            users.put(name, new User());
        User user = users.get(name);

        String path = exchange.getRequestURI().getPath();
        String dsn = null;
        Matcher matcher = DEVICE_PATH.matcher(path);
        if (matcher.matches()) {
            dsn = matcher.group(2);
            path = matcher.group(1) + "*" + matcher.group(3);
        }

        String shadowUpdate = null;
        String response;
        try {
            switch (exchange.getRequestMethod() + " " + path) {
                case "POST /api/v3/devices": {
                    String id = body(exchange).getString("ID");
                    if (id.length() != 16)
                        throw new IllegalArgumentException("Invalid device ID");
                    if (!user.devices.containsKey(id))
                        user.devices.put(id, newDevice(id));
                    response = list(user);
                    break;
                }
                case "PUT /api/v3/devices": {
                    JSONObject body = body(exchange);
                    device(user, body.getString("ID")).info.put("friendlyName", body.getString("friendlyName"));
                    response = list(user);
                    break;
                }
                case "DELETE /api/v3/devices": {
                    String id = body(exchange).getString("ID");
                    device(user, id);
                    user.devices.remove(id);
                    response = list(user);
                    break;
                }
                case "GET /api/v3/devices":
                    response = list(user);
                    break;
                case "POST /api/v3/devices/notification/code":
                case "DELETE /api/v3/devices/notification/code": {
                    JSONObject body = body(exchange);
                    List<String> codes = codes(user, body.getString("ID"), body.getString("uuid"));
                    for (String code : body.getString("code").split(",")) {
                        codes.remove(code);
                        if (exchange.getRequestMethod().equals("POST"))
                            codes.add(code);
                    }
                    response = new JSONObject().put("code", String.join(",", codes)).toString();
                    break;
                }
                case "GET /api/v3/devices/notification/code": {
                    String id = exchange.getRequestHeaders().getFirst("ID");
                    String uuid = exchange.getRequestHeaders().getFirst("uuid");
                    if (id == null || uuid == null)
                        throw new IllegalArgumentException("ID and uuid headers are required");
                    response = new JSONObject().put("code", String.join(",", codes(user, id, uuid))).toString();
                    break;
                }
                case "POST /api/v3/iot/ws/policies":
                    user.policies.put("iot-policy-" + body(exchange).getString("identityId"));
                case "GET /api/v3/iot/ws/policies":
                    response = new JSONObject().put("policies", user.policies).toString();
                    break;
                case "POST /api/v3/devices/*/properties/set_relay": {
                    int value = body(exchange).getInt("value");
                    if (value != 0 && value != 1)
                        throw new IllegalArgumentException("value must be 0 or 1");
                    device(user, dsn).reported.put("SwitchStatus", String.valueOf(value));
                    shadowUpdate = new JSONObject().put("reported", device(user, dsn).reported).toString();
                    response = shadowUpdate;
                    break;
                }
                case "POST /api/v3/devices/*/properties/TZ":
                    device(user, dsn).reported.put("TZ", body(exchange).getString("value"));
                    response = new JSONObject().put("reported", device(user, dsn).reported).toString();
                    break;
                case "POST /api/v3/devices/*/properties/refresh":
                    shadowUpdate = new JSONObject().put("reported", device(user, dsn).reported).toString();
                case "GET /api/v3/devices/*/properties":
                    response = new JSONObject().put("reported", device(user, dsn).reported).toString();
                    break;
                case "POST /api/v4/devices/*/properties/sch": {
                    JSONObject value = body(exchange).getJSONObject("value");
                    JSONObject schedules = device(user, dsn).schedules;
                    Iterator<String> keys = value.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (value.isNull(key))
                            schedules.remove(key);
                        else
                            schedules.put(key, value.getLong(key));
                    }
                }
                case "GET /api/v4/devices/*/properties/sch":
                    response = new JSONObject().put("desired", device(user, dsn).schedules).toString();
                    break;
                case "POST /api/v3/devices/*/timer": {
                    JSONObject body = body(exchange);
                    device(user, dsn).timer.put("timer", body.getInt("timer")).put("ts", body.getLong("ts"));
                }
                case "GET /api/v3/devices/*/timer":
                    response = device(user, dsn).timer.toString();
                    break;
                default:
                    send(exchange, 404, "{\"message\":\"Not Found\"}");
                    return;
            }
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, "{\"errorMessage\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            return;
        }
        send(exchange, 200, response);
        // The message carries only state; the AWS IoT shadow service's update/accepted document
        // also has metadata, version and timestamp.
        if (shadowUpdate != null)
            AWSIotMqttManager.deliver("$aws/things/" + dsn + "/shadow/update/accepted", "{\"state\":" + shadowUpdate + "}");
    }

    /** Token from the sign-in stand-in: "stub." + Base64 URL-safe (no padding) user name + "." + a UUID. */
    private static String userOf(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals("stub") || parts[1].isEmpty())
            return null;
        try {
            UUID.fromString(parts[2]);
            return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Device newDevice(String dsn) throws JSONException {
        Device device = new Device();
        device.info.put("dsn", dsn)
                .put("model", SENSOR_DSNS.contains(dsn) ? "sensor plug" : "plug")
                .put("mac", dsn.substring(4).replaceAll("(..)(?!$)", "$1:"))
                .put("friendlyName", "Smart Plug");
        device.reported.put("FWVer", "1.0.0")
                .put("SwitchStatus", "0")
                .put("eventType", "connected")
                .put("val_watt", "0")
                .put("val_whr", "0");
        if (SENSOR_DSNS.contains(dsn)) {
            device.reported.put("temp", "24.5").put("humi", "55.0").put("contact", "closed");
        }
        device.timer.put("timer", 0).put("ts", 0);
        return device;
    }

    private static Device device(User user, String dsn) {
        Device device = user.devices.get(dsn);
        if (device == null)
            throw new IllegalArgumentException("Device not found: " + dsn);
        return device;
    }

    private static List<String> codes(User user, String dsn, String uuid) {
        String key = dsn + "\n" + uuid;
        if (!user.codes.containsKey(key))
            user.codes.put(key, new ArrayList<String>());
        return user.codes.get(key);
    }

    private static String list(User user) {
        JSONArray list = new JSONArray();
        for (Device device : user.devices.values())
            list.put(device.info);
        return list.toString();
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
