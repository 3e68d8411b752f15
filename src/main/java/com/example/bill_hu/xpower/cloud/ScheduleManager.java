package com.example.bill_hu.xpower.cloud;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.Request;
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
    private Context context;

    public String getState(int i) {
        return states.get(i);
    }

    public void setActiveState(int i, String v){
        states.set(i, v);
    }

    private int scheduleCount;
    private List<String> states = new ArrayList<>(); //field 0
    private List<String> actions = new ArrayList<>(); //field 7
    private List<String> weekdays = new ArrayList<>(); //field 9~15
    private List<String> times = new ArrayList<>(); //field 17~23, 25~31
    private List<String> meridiems = new ArrayList<>();
    private List<Long> schedules = new ArrayList<>();

    public static synchronized ScheduleManager getInstance(Context context) {

        if (instance == null) {
            instance = new ScheduleManager(context);
        }
        return instance;
    }

    public String getRelayAction(int v) {
        return actions.get(v);
    }

    public void setAction(int i, String v) {
        actions.set(i, v);

    }

    public String getWeekdays(int v) {
        return weekdays.get(v);
    }

    public void addSchedule(){
        schedules.add(null);
        states.add("0");
        actions.add("1");
        weekdays.add("1111111");
        times.add("00:00");
        meridiems.add("AM");
    }

    public void setWeekdays(int i, String v) {
        weekdays.set(i, v);
    }

    public String getTime(int i) {
        return times.get(i);
    }


    public void setTime(int i, String v) {
        times.set(i, v);

    }

    public String getMeridiem(int i) {
        return meridiems.get(i);
    }


    public void removeSchedule(int v) {
        schedules.remove(v);
        states.remove(v);
        actions.remove(v);
        weekdays.remove(v);
        times.remove(v);
        meridiems.remove(v);
        schedules.add(null);
    }

    private ScheduleManager(Context context) {
        requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        this.context = context;
    }

    public void cancelRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Log.d("ScheduleManager", "RequestCancel: " + request);
                return true;
            }
        });
    }


    public void fetchSchedules(final String deviceUuid, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v4/devices/" + deviceUuid + "/properties/sch";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("ScheduleManager", response);

                        clear();
                        List<String> binaries = new ArrayList<>();

                        try {
                            JSONObject responseJson = new JSONObject(response);
                            JSONObject value = responseJson.getJSONObject("desired");
                            scheduleCount = value.length();
                            for (int i = 0; i < scheduleCount; i++) {
                                String tick_hh;
                                String tick_mm;
                                schedules.add(value.getLong("sch" + i));
                                binaries.add(i, Long.toBinaryString(schedules.get(i)));
                                while (binaries.get(i).length() < 32) {
                                    binaries.set(i, "0" + binaries.get(i));
                                }
                                tick_hh = String.valueOf(Integer.parseInt(binaries.get(i).substring(17, 24), 2));
                                tick_mm = String.valueOf(Integer.parseInt(binaries.get(i).substring(25, 32), 2));

                                while (tick_hh.length() < 2) {
                                    tick_hh = "0" + tick_hh;
                                }
                                while (tick_mm.length() < 2) {
                                    tick_mm = "0" + tick_mm;
                                }

                                states.add(binaries.get(i).substring(0, 1));
                                actions.add(binaries.get(i).substring(7, 8));
                                weekdays.add(binaries.get(i).substring(9, 16));
                                times.add(tick_hh + ":" + tick_mm);

                                if(Integer.parseInt(tick_hh)>=12){
                                    meridiems.add("PM");
                                }
                                else{
                                    meridiems.add("AM");
                                }

                            }

                            if (callback != null) {
                                callback.onSuccess(response);
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                            if (callback != null) {
                                callback.onError(new VolleyError(e1));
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


    public void uploadSchedule(final String deviceUuid, final int pos, boolean delSch, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v4/devices/" + deviceUuid + "/properties/sch";

        Log.d("ScheduleManager", pos+"  "+states.get(pos) + "  " + actions.get(pos)+ "  " + weekdays.get(pos)+"  "+times.get(pos)+"   "+schedules.get(pos));
        String state = states.get(pos);
        String action = actions.get(pos);
        String days = weekdays.get(pos);

        String tickhh = Integer.toBinaryString(Integer.parseInt(getTime(pos).substring(0,2)));
        String tickmm = Integer.toBinaryString(Integer.parseInt(getTime(pos).substring(3,5)));
        while(tickhh.length()<8){ tickhh = "0" + tickhh; }
        while(tickmm.length()<8){ tickmm = "0" + tickmm; }
        if(delSch){
            removeSchedule(pos);
        }
        else{
            String sch = state+"000000"+action+"0"+days+tickhh+tickmm;
            schedules.set(pos,Long.parseLong(sch,2));
        }

        JSONObject upload_json = new JSONObject();
        JSONObject value = new JSONObject();
        try{
            for(int i = 0; i< schedules.size(); i++){
                if(schedules.get(i) == null){
                    value.put("sch"+i,JSONObject.NULL);
                }
                else {
                    value.put("sch"+i,schedules.get(i));
                }
            }
            upload_json.put("value", value);

        }catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = upload_json.toString();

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
