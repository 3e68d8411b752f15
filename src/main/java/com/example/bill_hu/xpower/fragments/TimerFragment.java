/*
 * Sets a one-shot countdown that switches a device's relay on or off, shows an active countdown,
 * or cancels it. Timer state lives in timerManager. The Save handler calls setTimestamp and
 * setTimerMinutes before uploadTimer, and updateTimerView reads those values back after a fetch or
 * upload. Each time the fragment becomes visible, it resets the picker and fetches the timer.
 * updateTimerView then compares the stored timestamp with the current time and shows either the
 * picker with Start, or the trigger time with Cancel. The save menu item's title decides which of
 * the two actions a tap performs.
 */
package com.example.bill_hu.xpower.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.TimerManager;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.powertech.xpower.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimerFragment extends android.support.v4.app.Fragment {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private LinearLayout timerLayout;
    private TextView executionText;
    private TextView triggerDateText;
    private TextView relayText;
    private TimePicker timePicker;
    private TimerManager timerManager;
    /**
     * Device key for every timer request, read from the "dsn" argument.
     */
    String dsn;
    /**
     * Direction chosen for the next timer. It becomes the sign of the uploaded minutes.
     */
    boolean turnOn = true;

    /**
     * Formats the trigger time. The English locale fixes the month abbreviation in the date
     * format, for example "Mar. 05, 2021".
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM. dd, yyyy", Locale.ENGLISH);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_timer, null);
        timerManager = TimerManager.getInstance(getContext());
        dsn = getArguments().getString("dsn");
        toolbar = getActivity().findViewById(R.id.toolbar);
        progressBar = view.findViewById(R.id.tm_processbar);
        timerLayout = view.findViewById(R.id.tm_view);
        executionText = view.findViewById(R.id.tm_execution_tx);
        triggerDateText = view.findViewById(R.id.tm_trigget_date_tx);
        timePicker = view.findViewById(R.id.tm_timePicker);
        relayText = view.findViewById(R.id.tm_relay_tx);


        setHasOptionsMenu(true);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Flips between on and off while no timer is active. updateTimerView disables this view
        // while a countdown runs.
        relayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(turnOn){
                    turnOn = false;
                    relayText.setText("Turn Off");
                }else{
                    turnOn = true;
                    relayText.setText("Turn On");
                }
            }
        });
        return view;
    }

    /**
     * Public no-argument constructor, needed by the framework to recreate the fragment; dsn comes
     * from the arguments.
     */
    public TimerFragment(){

    }

    public static TimerFragment newInstance(String dsn){
        TimerFragment fragment = new TimerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dsn", dsn);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.done).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.relay_btn).setVisible(false);
        // Save starts hidden. updateTimerView shows it later with the title Start or Cancel.
        menu.findItem(R.id.save).setVisible(false);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Skips the call that can arrive before onCreateView, when the toolbar and picker are
        // still null.
        if (getView() != null) {
            if (visible) {
                toolbar.setTitle(R.string.timer);
                timePicker.setIs24HourView(true);
                // setHour and setMinute exist only from API 23. On older versions the picker keeps
                // its current time instead of the 0:01 default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(0);
                    timePicker.setMinute(1);
                }
                loadTimerState();

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.save) {
                            long time;
                            // The title was set by updateTimerView. "Start" means no timer was
                            // running, and any other title means Cancel.
                            if(item.getTitle().equals("Start")){
                                // Epoch seconds plus the picked duration. For example, 1 h 30 min
                                // gives minutes = 90 and adds 5400 s.
                                time = Math.abs(new Date().getTime()) / 1000L;
                                // With the 24-hour view the hour is 0 to 23, so minutes ranges
                                // from 0 to 1439.
                                int minutes = (timePicker.getCurrentHour()*60) + timePicker.getCurrentMinute();
                                time += minutes*60;
                                // Positive minutes switch the relay on, negative ones switch it off
                                if(turnOn) {
                                    timerManager.setTimerMinutes(minutes);
                                }else{
                                    timerManager.setTimerMinutes(-minutes);
                                }
                            }else{
                                // Cancel uploads timestamp 0 and minutes 0. Any current time is
                                // past 0, so the next updateTimerView shows the picker again.
                                time = 0;
                                timerManager.setTimerMinutes(0);
                            }
                            timerManager.setTimestamp(time);
                            toggleTimer();
                        }
                        return true;
                    }
                });
            } else {
                // Drops pending timer requests once the fragment is no longer visible.
                timerManager.cancelRequests();
            }
        }
    }

    /**
     * Hides the content and the Save item until the fetch returns. On error they stay hidden, and
     * only a toast is shown.
     */
    private void loadTimerState(){
        progressBar.setVisibility(View.VISIBLE);
        timerLayout.setVisibility(View.GONE);
        toolbar.getMenu().findItem(R.id.save).setVisible(false);
        timerManager.fetchTimer(dsn, new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
                progressBar.setVisibility(View.GONE);
                updateTimerView();
            }
            @Override
            public void onError(VolleyError networkError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * uploadTimer takes only the dsn, so the timestamp and minutes must already be set on
     * timerManager.
     */
    private void toggleTimer(){
        progressBar.setVisibility(View.VISIBLE);
        timerManager.uploadTimer(dsn, new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
                progressBar.setVisibility(View.GONE);
                updateTimerView();
            }

            @Override
            public void onError(VolleyError networkError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A countdown is active while the stored timestamp, in epoch seconds, is still ahead of now.
     * For example, a timestamp 600 s in the future shows Cancel and the trigger time. A timestamp
     * of 0 shows Start and the picker. The sign of the minutes restores the relay text, and zero
     * counts as on.
     */
    private void updateTimerView(){
        timerLayout.setVisibility(View.VISIBLE);
        if(Math.abs(new Date().getTime()) / 1000L < timerManager.getTimestamp()){
            toolbar.getMenu().findItem(R.id.save).setTitle("Cancel");
            toolbar.getMenu().findItem(R.id.save).setVisible(true);
            executionText.setVisibility(View.VISIBLE);
            triggerDateText.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            if(timerManager.getTimerMinutes() >= 0) {
                turnOn = true;
                relayText.setText("Turn On");
            }else{
                turnOn = false;
                relayText.setText("Turn Off");
            }
            relayText.setEnabled(false);
            // Converts the timestamp from seconds to milliseconds. SimpleDateFormat formats it in
            // the device's default time zone.
            String time = timeFormat.format(Math.abs(timerManager.getTimestamp()) * 1000L);
            String date = dateFormat.format(Math.abs(timerManager.getTimestamp()) * 1000L);
            triggerDateText.setText(time + " on " + date);
        }else{
            toolbar.getMenu().findItem(R.id.save).setTitle("Start");
            toolbar.getMenu().findItem(R.id.save).setVisible(true);
            executionText.setVisibility(View.GONE);
            triggerDateText.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            relayText.setEnabled(true);
            // Each Start view resets the direction to on, whatever was chosen before.
            turnOn = true;
            relayText.setText("Turn On");
        }
    }

}
