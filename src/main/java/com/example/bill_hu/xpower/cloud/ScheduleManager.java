/*
 * Caches a device's schedules as parallel per-slot lists and syncs them with the cloud through a
 * Volley queue. fetchSchedules downloads packed 32-bit values, clears the cache and unpacks each
 * value into state, action, weekday, time and AM/PM strings. The getters and setters then read and
 * edit those strings by slot index. uploadSchedule packs one slot back into a number, or drops it,
 * and posts every slot so the server gets the full list. All lists share one index, so
 * addSchedule, removeSchedule and clear change them together.
 */
package com.example.bill_hu.xpower.cloud;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.utility.AppHttpStack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleManager {

    private static ScheduleManager instance;
    private RequestQueue requestQueue;
    /**
     * Kept so AuthManager can be looked up when each request's headers are built.
     */
    private Context context;

    /**
     * Returns the one-character state taken from bit 0 of the packed value, "0" or "1". An index
     * past the cached slots throws IndexOutOfBoundsException.
     */
    public String getState(int i) {
        return states.get(i);
    }

    public void setActiveState(int i, String state){
        states.set(i, state);
    }

    /**
     * Holds the key count of the last fetched "desired" object. addSchedule and removeSchedule
     * leave it unchanged, so it can differ from the list sizes.
     */
    private int scheduleCount;
    private List<String> states = new ArrayList<>(); //field 0
    private List<String> actions = new ArrayList<>(); //field 7
    private List<String> weekdays = new ArrayList<>(); //field 9~15
    private List<String> times = new ArrayList<>(); //field 17~23, 25~31
    private List<String> meridiems = new ArrayList<>();
    /**
     * Packed value per slot. Null marks a slot not yet packed, and uploadSchedule sends it as JSON
     * null.
     */
    private List<Long> schedules = new ArrayList<>();

    /**
     * Creates the singleton lazily. Later calls ignore their Context argument, so the first
     * caller's Context is the one kept.
     */
    public static synchronized ScheduleManager getInstance(Context context) {

        if (instance == null) {
            instance = new ScheduleManager(context);
        }
        return instance;
    }

    public String getRelayAction(int position) {
        return actions.get(position);
    }

    public void setAction(int i, String action) {
        actions.set(i, action);

    }

    public String getWeekdays(int position) {
        return weekdays.get(position);
    }

    /**
     * Appends a slot to every list at once with defaults: state "0", action "1", all seven weekday
     * characters "1", and 00:00 AM. Its packed value stays null until uploadSchedule packs it.
     */
    public void addSchedule(){
        schedules.add(null);
        states.add("0");
        actions.add("1");
        weekdays.add("1111111");
        times.add("00:00");
        meridiems.add("AM");
    }

    public void setWeekdays(int i, String days) {
        weekdays.set(i, days);
    }

    public String getTime(int i) {
        return times.get(i);
    }


    public void setTime(int i, String time) {
        times.set(i, time);

    }

    public String getMeridiem(int i) {
        return meridiems.get(i);
    }


    /**
     * Removes the slot from every list, then appends null to schedules so that list keeps its old
     * length. For example, with sch0..sch2 and position 1 removed, the old sch2 is posted as sch1
     * and sch2 is posted as null.
     */
    public void removeSchedule(int position) {
        schedules.remove(position);
        states.remove(position);
        actions.remove(position);
        weekdays.remove(position);
        times.remove(position);
        meridiems.remove(position);
        schedules.add(null);
    }

    /**
     * Builds this manager's own request queue, with AppHttpStack as the HTTP stack.
     */
    private ScheduleManager(Context context) {
        requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        this.context = context;
    }

    /**
     * The filter accepts every request, so each pending request in this manager's queue is
     * cancelled and logged.
     */
    public void cancelRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Log.d("ScheduleManager", "RequestCancel: " + request);
                return true;
            }
        });
    }


    /**
     * GETs the device's sch property and refills the cache from it. The callback may be null here.
     */
    public void fetchSchedules(final String deviceUuid, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v4/devices/" + deviceUuid + "/properties/sch";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("ScheduleManager", response);

                        // Clears first, so a refresh replaces the cached slots instead of
                        // appending to them.
                        clear();
                        List<String> binaries = new ArrayList<>();

                        try {
                            JSONObject responseJson = new JSONObject(response);
                            JSONObject value = responseJson.getJSONObject("desired");
                            // Slots are read as sch0 to sch(n-1), where n is the key count. A
                            // missing or non-numeric key throws and is reported through onError,
                            // and the slots parsed before it stay in the lists.
                            scheduleCount = value.length();
                            for (int i = 0; i < scheduleCount; i++) {
                                String hours;
                                String minutes;
                                schedules.add(value.getLong("sch" + i));
                                // toBinaryString drops leading zeros, so a value whose state bit
                                // is 0 comes out shorter than 32 characters. The padding restores
                                // fixed bit positions.
                                binaries.add(i, Long.toBinaryString(schedules.get(i)));
                                while (binaries.get(i).length() < 32) {
                                    binaries.set(i, "0" + binaries.get(i));
                                }
                                // Hour comes from bits 17-23 and minute from bits 25-31, each 7
                                // bits wide, so bits 16 and 24 are not read. For example, a value
                                // ending in 00000111 00011110 gives hour 7 and minute 30, stored
                                // as "07:30".
                                hours = String.valueOf(Integer.parseInt(binaries.get(i).substring(17, 24), 2));
                                minutes = String.valueOf(Integer.parseInt(binaries.get(i).substring(25, 32), 2));

                                while (hours.length() < 2) {
                                    hours = "0" + hours;
                                }
                                while (minutes.length() < 2) {
                                    minutes = "0" + minutes;
                                }

                                states.add(binaries.get(i).substring(0, 1));
                                actions.add(binaries.get(i).substring(7, 8));
                                weekdays.add(binaries.get(i).substring(9, 16));
                                times.add(hours + ":" + minutes);

                                // times keeps the 24-hour form, and only the meridiem list marks
                                // hours of 12 and above as PM.
                                if(Integer.parseInt(hours)>=12){
                                    meridiems.add("PM");
                                }
                                else{
                                    meridiems.add("AM");
                                }

                            }

                            if (callback != null) {
                                callback.onSuccess(response);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                // Any parse failure, whether a JSONException or a
                                // NumberFormatException, is wrapped in a VolleyError, so callers
                                // handle a single error type.
                                callback.onError(new VolleyError(e));
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                return params;
            }
        };

        requestQueue.add(request);
    }


    /**
     * Packs slot pos from its cached strings, or deletes it when delSch is true, then POSTs every
     * slot. getTime(pos) must be in "HH:mm" form. callback must be non-null, because both
     * listeners call it without a check.
     */
    public void uploadSchedule(final String deviceUuid, final int pos, boolean delSch, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v4/devices/" + deviceUuid + "/properties/sch";

        Log.d("ScheduleManager", pos+"  "+states.get(pos) + "  " + actions.get(pos)+ "  " + weekdays.get(pos)+"  "+times.get(pos)+"   "+schedules.get(pos));
        String state = states.get(pos);
        String action = actions.get(pos);
        String days = weekdays.get(pos);

        // Hour and minute are each padded to 8 bits, and fetchSchedules reads back only the low 7
        // bits of each.
        String hourBits = Integer.toBinaryString(Integer.parseInt(getTime(pos).substring(0,2)));
        String minuteBits = Integer.toBinaryString(Integer.parseInt(getTime(pos).substring(3,5)));
        while(hourBits.length()<8){ hourBits = "0" + hourBits; }
        while(minuteBits.length()<8){ minuteBits = "0" + minuteBits; }
        // Deleting shifts the later slots down by one, so the posted keys renumber them.
        if(delSch){
            removeSchedule(pos);
        }
        else{
            // The layout is 32 characters: state at 0, six zeros, action at 7, a zero, weekdays at
            // 9-15, the hour byte at 16-23 and the minute byte at 24-31. For example, state 1,
            // action 1, days 1111111 and 07:30 give 1 000000 1 0 1111111 00000111 00011110.
            String bits = state+"000000"+action+"0"+days+hourBits+minuteBits;
            schedules.set(pos,Long.parseLong(bits,2));
        }

        JSONObject uploadJson = new JSONObject();
        JSONObject value = new JSONObject();
        try{
            // Every slot is sent, not just pos, under keys from sch0 upward, so the server
            // receives the whole list each time.
            for(int i = 0; i< schedules.size(); i++){
                if(schedules.get(i) == null){
                    value.put("sch"+i,JSONObject.NULL);
                }
                else {
                    value.put("sch"+i,schedules.get(i));
                }
            }
            uploadJson.put("value", value);

        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured as a final string so the anonymous request can return it from getBody.
        final String requestBody = uploadJson.toString();

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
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

        requestQueue.add(request);
    }

    /**
     * Returns the count from the last fetch; clear resets it to 0.
     */
    public int getScheduleCount() {
        return scheduleCount;
    }

    /**
     * Drops the cached schedules, as fetchSchedules does before refilling them.
     */
    public void clear() {
        scheduleCount = 0;
        states.clear();
        actions.clear();
        weekdays.clear();
        times.clear();
        meridiems.clear();
        schedules.clear();
    }
}
