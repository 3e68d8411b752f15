/*
 * Shows and edits the settings of one device, identified by the dsn read from the fragment
 * arguments. It displays the dsn and friendly name and lets the user turn two groups of
 * notification codes on or off, rename the device, or remove it. The setup work happens in
 * setUserVisibleHint, which does nothing until onCreateView has built the view. Each time the
 * fragment becomes visible it fetches the current codes to set the switches and rewires the shared
 * toolbar's back and Save actions. When it is hidden it cancels pending notification requests.
 * Removal runs as a chain of steps: a DELETE of all codes, then removeDevice, a shadow
 * unsubscribe, a device-list refetch and finally a back navigation.
 */
package com.example.bill_hu.xpower.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.cloud.NotificationHelper;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.utility.ActivityUtils;
import com.powertech.xpower.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsFragment extends android.support.v4.app.Fragment {

    /**
     * Key for every request this fragment makes. It is set only from the "dsn" argument that
     * newInstance stores.
     */
    String dsn;
    private Toolbar toolbar;
    private LinearLayout settingsLayout;
    private TextView dsnText;
    private TextView homeNameText;
    private TextView deviceNameText;
    private TextView roomNameText;
    private Switch relaySwitch;
    private Switch otherSwitch;
    private Button removeButton;
    private ImageButton iconButton;
    private NotificationHelper notificationHelper;
    private DeviceManager deviceManager;
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The layout is inflated without a parent, so its root layout params come only from the
        // XML.
        View view = inflater.inflate(R.layout.fragment_device_settings, null);
        loadingDialog = new LoadingDialog(getContext());
        deviceManager = DeviceManager.getInstance(getContext());
        notificationHelper = NotificationHelper.getInstance(getContext());
        // getArguments() returns null when the fragment was built without newInstance, so this
        // line would then throw a NullPointerException.
        dsn = getArguments().getString("dsn");
        // The toolbar belongs to the activity, not to this fragment's view. Other screens share
        // it, which is why its listeners are set again each time this fragment becomes visible.
        toolbar = getActivity().findViewById(R.id.toolbar);
        settingsLayout = view.findViewById(R.id.dev_set_view);
        dsnText = view.findViewById(R.id.dev_set_dsn_tx);
        homeNameText = view.findViewById(R.id.dev_set_home_name_tx);
        iconButton = view.findViewById(R.id.dev_set_icon_im);
        deviceNameText = view.findViewById(R.id.dev_set_device_name_tx);
        roomNameText = view.findViewById(R.id.dev_set_room_name_tx);
        relaySwitch = view.findViewById(R.id.dev_set_relay_sw);
        otherSwitch = view.findViewById(R.id.dev_set_other_sw);
        removeButton = view.findViewById(R.id.dev_set_rm_btn);

        // Without this call onCreateOptionsMenu is never invoked, and the Save item would not
        // appear.
        setHasOptionsMenu(true);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // The dsn is shown as it stands. The friendly name is looked up from deviceManager by that
        // dsn.
        dsnText.setText(dsn);
        // The home and room names are fixed text and are never fetched.
        homeNameText.setText("MyHome");
        deviceNameText.setText(deviceManager.getFriendlyName(dsn));
        roomNameText.setText("Room01");

        // Press dims the icon and release (or a cancelled gesture) restores it. Returning false
        // leaves the event unconsumed, so normal click handling still runs.
        iconButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    iconButton.setAlpha(0.75F);
                }else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                    iconButton.setAlpha(1.0F);
                }
                return false;
            }
        });

        // Dims the room name to half opacity on press and restores it on release. Returning false
        // lets the touch continue to normal handling.
        roomNameText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    roomNameText.setAlpha(0.5F);
                }else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    roomNameText.setAlpha(1.0F);
                }
                return false;
            }
        });

        // The new checked state picks the method: checked sends POST, unchecked DELETE. The code
        // list must match the string loadNotificationCodes compares against.
        relaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(relaySwitch.isChecked()){
                    submitCodes("98,99", Request.Method.POST);
                }else{
                    submitCodes("98,99", Request.Method.DELETE);
                }
            }
        });

        // Same pattern as the relay switch, but it covers the larger code group.
        otherSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(otherSwitch.isChecked()){
                    // The method rule is the same as for the relay switch. This list must stay
                    // identical, including its order, to the one loadNotificationCodes matches, or a
                    // reload will show this switch off.
                    submitCodes("257,258,259,260,261,262,263,264," +
                            "265,266,267,268,513,514,515,516,517,518,519," +
                            "520,521,522,523,524,525,769,770", Request.Method.POST);
                }else{
                    submitCodes("257,258,259,260,261,262,263,264," +
                            "265,266,267,268,513,514,515,516,517,518,519,520," +
                            "521,522,523,524,525,769,770", Request.Method.DELETE);
                }
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation before removal. Cancel only closes the dialog, while confirm starts
                // the removal chain.
                final MessageDialog dialog = MessageDialog.newInstance(1, getString(R.string.unregister));
                dialog.setCancelable(true);
                dialog.show(getFragmentManager(), "dialog");
                dialog.setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                    @Override
                    public void onConfirm(Map<String, String> data) {
                        dialog.dismiss();
                        // Both groups are sent with DELETE before removal is requested. Neither
                        // request waits for the other, so removal goes ahead even if this command
                        // fails.
                        submitCodes("257,258,259,260,261,262,263,264," +
                                "265,266,267,268,513,514,515,516,517,518,519," +
                                "520,521,522,523,524,525,769,770,98,99", Request.Method.DELETE);
                        // Shows the loading dialog, which stays up until the chain of calls
                        // started here ends in success or an error.
                        deleteDevice();
                    }
                });
            }
        });

        // A touch on the layout itself hides the soft keyboard, for example after editing the
        // device name. Returning false does not block other touch handling.
        settingsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ActivityUtils.hideKeyboard(getActivity());
               return false;
            }
        });

        return view;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so state must
     * travel in the arguments bundle, not in constructor parameters.
     */
    public DeviceSettingsFragment(){}

    /**
     * Puts dsn into the arguments bundle. The bundle is kept when the framework recreates the
     * fragment, and onCreateView reads it back.
     */
    public static DeviceSettingsFragment newInstance(String dsn){
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dsn", dsn);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the shared toolbar_menu and hides every item except Save, which triggers the rename.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.done).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.relay_btn).setVisible(false);
        menu.findItem(R.id.save).setVisible(true);
    }

    /**
     * Called when the fragment's visibility changes, and possibly before onCreateView. The
     * getView() check skips that early call, when toolbar and the switches are still null.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (getView() != null) {
            if (visible) {
                toolbar.setTitle(R.string.settings);
                // Codes are reloaded on every show, so the switches reflect the server state and
                // not the last tap.
                loadNotificationCodes();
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
                            // updateFriendlyName receives only the dsn, so the new name must first
                            // be stored locally with setFriendlyName for the upload to carry it.
                            deviceManager.setFriendlyName(dsn, deviceNameText.getText().toString());
                            saveDeviceName();
                        }
                        // Returns true for every item, so any tap counts as handled even when it
                        // is not Save.
                        return true;
                    }
                });
            } else {
               // Only notificationHelper requests are cancelled here. deviceManager calls such as a
               // rename or a removal keep running.
               notificationHelper.cancelRequests();
            }
        }
    }

    /**
     * Both switches stay hidden until the fetch succeeds, so stale checked states are never shown.
     * If the fetch fails they remain hidden.
     */
    private void loadNotificationCodes(){
        relaySwitch.setVisibility(View.INVISIBLE);
        otherSwitch.setVisibility(View.INVISIBLE);
        notificationHelper.fetchNotificationCode(dsn, new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
                Log.d("DeviceSettingsFragment", raw);
                relaySwitch.setVisibility(View.VISIBLE);
                otherSwitch.setVisibility(View.VISIBLE);

                try {
                    JSONObject json = new JSONObject(raw);
                    // Matching is exact string equality. For example, "99,98" or a list with
                    // spaces falls to default and shows both switches off. A missing "code" key
                    // throws JSONException, which leaves both switches visible with their previous
                    // checked states.
                    switch(json.getString("code")){
                        case "98,99":
                            relaySwitch.setChecked(true);
                            otherSwitch.setChecked(false);
                            break;
                        case "257,258,259,260,261,262,263,264,265,266,267,268,513,514,515,516,517,518,519,520,521,522,523,524,525,769,770":
                            relaySwitch.setChecked(false);
                            otherSwitch.setChecked(true);
                            break;
                        // Both orders of the full list are accepted as "both on": relay codes
                        // first, or relay codes last as the removal request sends them.
                        case "98,99,257,258,259,260,261,262,263,264,265,266,267,268,513,514,515,516,517,518,519,520,521,522,523,524,525,769,770":
                        case "257,258,259,260,261,262,263,264,265,266,267,268,513,514,515,516,517,518,519,520,521,522,523,524,525,769,770,98,99":
                            relaySwitch.setChecked(true);
                            otherSwitch.setChecked(true);
                            break;
                         default:
                             relaySwitch.setChecked(false);
                             otherSwitch.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError networkError) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the name that the Save handler stored. The loading dialog is dismissed whether the
     * upload succeeds or fails.
     */
    private void saveDeviceName(){
        loadingDialog.showLoading(getString(R.string.process_loading), false, null);
        deviceManager.updateFriendlyName(dsn, new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
                loadingDialog.dismiss();
            }
            @Override
            public void onError(VolleyError networkError) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a comma-separated code list with a Volley method, POST to add or DELETE to remove.
     * Success is ignored. On failure only a toast appears, and the switch keeps its new state
     * until the codes are loaded again.
     */
    private void submitCodes(String codes, int method){
        notificationHelper.submitNotificationCode(dsn, codes, method, new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
            }
            @Override
            public void onError(VolleyError networkError) {
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * First step of removal. Only on success does it unsubscribe from the device's shadow and go
     * on to unregisterDevice. On error the chain stops and the dialog is dismissed.
     */
    private void deleteDevice(){
        loadingDialog.showLoading(getString(R.string.process_loading), false, null);
        deviceManager.removeDevice(dsn, new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
                IotMqttClient.getInstance(getContext()).unsubscribeFromShadow(dsn);
                unregisterDevice();
            }
            @Override
            public void onError(VolleyError networkError) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Last step of removal. It refetches the device list and, on success, leaves this screen with
     * a back press. The loading dialog from deleteDevice is dismissed on either outcome.
     */
    private void unregisterDevice() {
        deviceManager.fetchDevices(new ResponseCallback() {
            @Override
            public void onSuccess(String raw) {
                loadingDialog.dismiss();
                getActivity().onBackPressed();
            }
            @Override
            public void onError(VolleyError networkError) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(networkError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
