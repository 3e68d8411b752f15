/*
 * Keeps an in-memory cache of the user's devices and their reported properties, filled from a REST
 * device API, and sends property changes and add, remove and rename requests to the same API.
 * Every request goes through one Volley queue and puts the current AuthManager ID token in its
 * Authorization header. fetchDevices clears every cache, then fills the ID list and the model, MAC
 * and friendly-name maps keyed by device ID. fetchProperties then fills the per-device property
 * maps for one of those IDs and subscribes it to shadow updates. The plain setters change only the
 * cache, while the request methods change only the server, so callers keep the two in step.
 */
package com.example.bill_hu.xpower.cloud;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.utility.AppHttpStack;
import com.example.bill_hu.xpower.utility.ZoneParser;
import com.powertech.xpower.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A class for managing devices by connecting them with AWS Cloud Service
 *  Including fetching or updating the devices thanks to endpoints on API
 */

public class DeviceManager {
    /**
     * Built anew each time a device reports no TZ, so it only ever holds the parser from the
     * latest fallback.
     */
    private ZoneParser zoneParser;

    /**
     * Kept in the same order as the JSON array from fetchDevices, so a list position matches the
     * array index of the same device and getDeviceId(position) depends on that.
     */
    private List<String> deviceIds = new ArrayList<>();

    /**
     * This and the maps below are keyed by the device's dsn value and store each value exactly as
     * the string the API returned.
     */
    private Map<String, String> models = new HashMap<>();

    private Map<String, String> macAddresses = new HashMap<>();

    private Map<String, String> friendlyNames = new HashMap<>();

    private Map<String, String> firmwareVersions = new HashMap<>();

    /**
     * Filled by fetchProperties and also overwritten through setSwitchStatus without any request.
     */
    private Map<String, String> switchStatuses = new HashMap<>();

    /**
     * Holds an entry only when the device reported TZ itself; the fallback path sends a zone to
     * the server but does not put it here.
     */
    private Map<String, String> timeZones = new HashMap<>();

    private Map<String, String> eventTypes = new HashMap<>();

    private Map<String, String> wattages = new HashMap<>();

    private Map<String, String> wattHours = new HashMap<>();

    /**
     * Temperature, humidity and contact are optional fields, so their getters return null for
     * devices that never reported them.
     */
    private Map<String, String> temperatures = new HashMap<>();

    private Map<String, String> humidities = new HashMap<>();

    private Map<String, String> contacts = new HashMap<>();

    /**
     * Set to the full array length before the loop runs, so if the loop stops on a missing field
     * it can be larger than deviceIds.size().
     */
    private int deviceCount;

    /**
     * Holds the one shared instance; getInstance creates it.
     */
    private static DeviceManager instance;
    /**
     * The single Volley queue for every request this class sends, built with AppHttpStack as its
     * HTTP stack.
     */
    private RequestQueue requestQueue;
    /**
     * The context from the first getInstance call; it is used for the zones resource, AuthManager
     * and IotMqttClient.
     */
    private Context context;

    /**
     * Private so that only getInstance can create the object.
     */
    private DeviceManager(Context context){
        //将该DeviceManager实例下的requestQueue字段实例化，并向其中传入context和HttpStack实例
        requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        //对context字段初始化赋值
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls still build one instance; later calls ignore their
     * context argument and return the first instance.
     */
    public static synchronized DeviceManager getInstance(Context context) {
        if(instance==null)
            instance = new DeviceManager(context);
        return instance;
    }

    /**
     * position must lie in [0, deviceIds.size()), otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public String getDeviceId(int position) {
        return deviceIds.get(position);
    }

    /**
     * Returns null for an unknown ID or before fetchDevices has filled the map.
     */
    public String getMac(String deviceId) {
        return macAddresses.get(deviceId);
    }

    /**
     * Runs at the start of each successful fetchDevices response, so properties fetched earlier
     * are dropped and must be fetched again per device.
     */
    public void clear() {
        deviceCount = 0;
        models.clear();
        deviceIds.clear();
        macAddresses.clear();
        friendlyNames.clear();
        firmwareVersions.clear();
        switchStatuses.clear();
        timeZones.clear();
        eventTypes.clear();
        wattages.clear();
        wattHours.clear();
        temperatures.clear();
        humidities.clear();
        contacts.clear();
    }

    /**
     * Sends a GET for the device list and rebuilds the cache from the reply. The callback gets the
     * raw string, or null for an empty array. Example: [{"dsn":"A",...},{"dsn":"B",...}] gives
     * deviceCount 2, deviceIds [A, B] and one model, MAC and name entry for each of A and B.
     */
    public void fetchDevices(final ResponseCallback callback) {
        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices";
        final StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Logs the full raw response at debug level.
                        Log.d("DeviceManager", response);
                        //When fetching devices successfully, firstly clear the lists and maps
                        clear();
                        //then put the devices from the JSONArray into them
                        try {
                            // The response must be a JSON array. Anything else throws
                            // JSONException, which goes to the callback's onError.
                            deviceCount = new JSONArray(response).length();

                            //An empty list is reported with a null response
                            if(deviceCount==0) {
                                callback.onSuccess(null);
                                return;
                            }

                            // Every entry must have dsn, model, mac and friendlyName. A missing
                            // one throws, which stops the loop with earlier entries kept and the
                            // callback's onError called.
                            for(int i=0;i<deviceCount;++i){
                                // The ID is appended before the puts below, so deviceIds.get(i) in
                                // those lines is the ID of the entry just read.
                                deviceIds.add(new JSONArray(response).
                                        getJSONObject(i).getString("dsn"));

                                // Index i works as the map key only because deviceIds was cleared
                                // first and is appended once per pass.
                                models.put(deviceIds.get(i),
                                        new JSONArray(response).getJSONObject(i).getString("model"));

                                macAddresses.put(deviceIds.get(i),
                                        new JSONArray(response).getJSONObject(i).getString("mac"));

                                friendlyNames.put(deviceIds.get(i),
                                        new JSONArray(response).getJSONObject(i).getString("friendlyName"));
                            }
                            // All cache entries are in place before this call, so the callback can
                            // read them through the getters.
                            callback.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Wrapping the JSONException in a VolleyError lets callers handle
                            // parse and network failures through the single onError path.
                            callback.onError(new VolleyError(e));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only TimeoutErrors are retried. The retry calls this method again with the
                // same callback, so it builds a fresh request each time. Any other error goes to
                // onError.
                if(error instanceof TimeoutError) {
                    //automatically retry
                    fetchDevices(callback);
                } else {
                    callback.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                // Volley asks for headers when it sends the request, so the token is read then and
                // each retry picks up the current token.
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                return params;
            }
        };
        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Reads the "reported" object. FWVer, SwitchStatus, eventType, val_watt and val_whr are
     * required; if one is missing the callback's onError gets the error.
     */
    public void fetchProperties(final String deviceId, final ResponseCallback callback) {
        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices/" +
                deviceId + "/properties";

        // Only a successful body is parsed; network errors skip the cache entirely and go to the
        // error listener below.
        final StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DeviceManager", response);
                        try {
                            // "reported" must be a JSON object; if it is missing, onError runs
                            // before the shadow subscription and before any cache write.
                            JSONObject propertiesJson = new JSONObject(response).getJSONObject("reported");

                            //subscribe to the shadow updates of this device
                            IotMqttClient.getInstance(context).subscribeToShadow(deviceId);

                            // The shadow subscription comes before these required reads, and each
                            // value is stored as soon as it is read. For example, if val_watt is
                            // missing, the device is still subscribed and FWVer, SwitchStatus and
                            // eventType stay cached while onError is called.
                            firmwareVersions.put(deviceId,
                                    propertiesJson.getString("FWVer"));

                            switchStatuses.put(deviceId,
                                    propertiesJson.getString("SwitchStatus"));

                            eventTypes.put(deviceId,
                                    propertiesJson.getString("eventType"));

                            wattages.put(deviceId,
                                    propertiesJson.getString("val_watt"));

                            wattHours.put(deviceId,
                                    propertiesJson.getString("val_whr"));

                            //Default when there is no TZ field in the device JSONObject
                            try {
                                // Only the missing-TZ case is handled here, so a device without TZ
                                // does not fail the whole fetch.
                                timeZones.put(deviceId, propertiesJson.getString("TZ"));
                            } catch (JSONException e) {
                                //send a time zone taken from the bundled zones resource
                                InputStream inputStream =context.getResources().openRawResource(R.raw.zones);
                                // The zones resource is opened on every fallback, and a new parser
                                // reads it each time.
                                zoneParser = new ZoneParser(inputStream);
                                // Passing a null callback makes the result of this POST silent,
                                // and timeZones still gets no entry for the device.
                                setTimeZone(deviceId, zoneParser.getTimeZone(), null);
                            }

                            // These optional keys overwrite only when present, so an earlier value
                            // for the same device stays in place until fetchDevices clears the
                            // maps.
                            if(propertiesJson.has("temp"))
                                temperatures.put(deviceId, propertiesJson.getString("temp"));

                            if(propertiesJson.has("humi"))
                                humidities.put(deviceId, propertiesJson.getString("humi"));

                            if(propertiesJson.has("contact"))
                                contacts.put(deviceId, propertiesJson.getString("contact"));

                            // Called only after every required field parsed, with the raw response
                            // string.
                            callback.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(new VolleyError(e));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each timeout builds and queues a new identical request, with the same callback,
                // through a fresh fetchProperties call.
                if(error instanceof TimeoutError) {
                    //automatically retry
                    fetchProperties(deviceId, callback);
                } else {
                    callback.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                return params;
            }
        };
        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Changes only the cache; updateFriendlyName reads this value, so call this first when
     * renaming.
     */
    public void setFriendlyName(String deviceId, String friendlyName) {
        friendlyNames.put(deviceId, friendlyName);
    }

    /**
     * Sends a POST of {"value": value} to set_relay, for example {"value":1} for value 1.
     * switchStatuses is not changed here, and a null callback is allowed.
     */
    public void setRelay(final String deviceId, final int value, final ResponseCallback callback) {
        // Send a request through POST and get json value from the provided URL.
        String url = "https://api.devices.example/api/v3/devices/" +
                deviceId + "/properties/set_relay";

        //Put the relay value into a json body
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is serialised once, so every attempt of this request sends the same bytes.
        final String requestBody = jsonBody.toString();

        // Request a string response from the provided URL.
        StringRequest request= new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //The callback is optional
                        if(callback == null)
                            return;
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback == null)
                    return;
                callback.onError(error);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                // Content-Type is set here as a header and also returned by getBodyContentType
                // below.
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    // Encoded as UTF-8 to match the charset declared in getBodyContentType().
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    // Java requires every platform to support UTF-8, so this branch is not reached
                    // in practice.
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Sends a POST of {"value": timeZone} to the TZ property and leaves the timeZones cache
     * unchanged. fetchProperties calls this with a null callback, which is allowed.
     */
    public void setTimeZone(final String deviceId, String timeZone, final ResponseCallback callback) {
        // Send a request through POST and get json value from the provided URL.
        String url = "https://api.devices.example/api/v3/devices/" +
                deviceId + "/properties/TZ";

        //Put the time zone into a json body
        JSONObject jsonBody = new JSONObject();
        try {
            // Android's org.json removes the key when the value is null, so a null timeZone sends
            // the body {}.
            jsonBody.put("value", timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = jsonBody.toString();

        // Request a string response from the provided URL.
        StringRequest request= new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //The callback is optional
                        if(callback == null)
                            return;
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback == null)
                    return;
                callback.onError(error);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * The array length from the last fetchDevices; 0 after clear() or when the device list was
     * empty.
     */
    public int getDeviceCount() {
        return deviceCount;
    }

    /**
     * Returns null for an unknown ID.
     */
    public String getFriendlyName(String deviceId) {
        return friendlyNames.get(deviceId);
    }

    public String getTemperature(String deviceId){ return temperatures.get(deviceId);}

    /**
     * Sends a POST of {"value":1} to the refresh endpoint. Unlike setRelay and setTimeZone, this
     * method calls the callback without a null check, so callers pass a non-null one. No cached
     * value changes here.
     */
    public void refreshProperties(final String deviceId, final ResponseCallback callback) {
        // Send a request through POST and get json value from the provided URL.
        String url = "https://api.devices.example/api/v3/devices/" + deviceId + "/properties/refresh";

        //Put the refresh flag into a json body
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("value", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = jsonBody.toString();
        // Request a string response from the provided URL.
        StringRequest request= new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Passes the raw response straight through without parsing it.
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Updates the cache only; no request is sent.
     */
    public void setSwitchStatus(String deviceId, String switchStatus) {
        switchStatuses.put(deviceId, switchStatus);
    }

    public String getSwitchStatus(String deviceId) {
        return switchStatuses.get(deviceId);
    }

    /**
     * Sends a PUT of {"ID": deviceId, "friendlyName": cached name}. The name is read from the
     * cache when this method is called, so setFriendlyName must run first. A device with no cached
     * name sends no friendlyName key. Timeouts are not retried here.
     */
    public void updateFriendlyName(final String deviceId, final ResponseCallback callback) {
        //put the info into the JSONObject first
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", deviceId);
            jsonObject.put("friendlyName", getFriendlyName(deviceId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = jsonObject.toString();

        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices";
        // The endpoint is the same devices URL that fetchDevices reads with GET; the PUT method
        // and the ID in the body select the rename.
        StringRequest request = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization",
                        AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Updates the cache only; no request is sent.
     */
    public void setEventType(String deviceId, String eventType) {
        eventTypes.put(deviceId, eventType);
    }

    public String getEventType(String deviceId) {
        return eventTypes.get(deviceId);
    }

    /**
     * Sends a POST of {"ID": deviceId} to register a device. The cache is not touched, so the new
     * device appears only after the next fetchDevices.
     */
    public void addDevice(final String deviceId, final ResponseCallback callback) {
        //put the info into the JSONObject first
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = jsonObject.toString();

        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout queues a new request with the same ID and callback; any other error
                // goes to the callback.
                if(error instanceof TimeoutError) {
                    //automatically retry
                    addDevice(deviceId, callback);
                } else {
                    callback.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Updates the cache only; no request is sent.
     */
    public void setWattage(String deviceId, String wattage) {
        wattages.put(deviceId, wattage);
    }

    public String getWattage(String deviceId) {
        return wattages.get(deviceId);
    }

    /**
     * Sends a DELETE to the devices URL with {"ID": deviceId} supplied through getBody. The
     * device's cache entries remain until the next fetchDevices clears them.
     */
    public void removeDevice(final String deviceId, final ResponseCallback callback) {
        //put the info into the JSONObject first
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = jsonObject.toString();

        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices";
        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with addDevice, only timeouts are retried, each through a fresh call with the
                // same arguments.
                if(error instanceof TimeoutError) {
                    //automatically retry
                    removeDevice(deviceId, callback);
                } else {
                    callback.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * this. is needed because the parameter name hides the field.
     */
    public void setWattHours(String deviceId, String wattHours) {
        this.wattHours.put(deviceId, wattHours);
    }

    public String getWattHours(String deviceId) {
        return wattHours.get(deviceId);
    }

    /**
     * Updates the cache only; no request is sent.
     */
    public void setTemperature(String deviceId, String temperature) {
        temperatures.put(deviceId, temperature);
    }

    /**
     * Updates the cache only; no request is sent.
     */
    public void setHumidity(String deviceId, String humidity) {
        humidities.put(deviceId, humidity);
    }

    /**
     * Returns null for a device that never reported humi.
     */
    public String getHumidity(String deviceId) {
        return humidities.get(deviceId);
    }

    /**
     * Updates the cache only; no request is sent.
     */
    public void setContact(String deviceId, String contact) {
        contacts.put(deviceId, contact);
    }

    /**
     * Returns null for a device that never reported contact.
     */
    public String getContact(String deviceId) {
        return contacts.get(deviceId);
    }
}
