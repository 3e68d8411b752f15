/*
 * Lets the user check the Wi-Fi network reported by wifiHelper and type its password, then passes
 * both to a listener. onCreateView() inflates and wires the views; the SSID field cannot be
 * focused, and the change button opens the system Wi-Fi settings instead. onResume() runs after
 * onCreateView() and again on return from settings, and fills the SSID from the connection info
 * and the password from readPreference() keyed by that SSID. Confirm sends both in a map; without
 * a listener both buttons only dismiss.
 */
package com.example.bill_hu.xpower.cloud;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.powertech.xpower.R;

import java.util.HashMap;
import java.util.Map;

public class WifiDialog extends android.support.v4.app.DialogFragment {

    /**
     * Created in onCreateView() and used in onResume(), which runs after it.
     */
    private WifiProvisioner wifiHelper;
    private EditText ssidInput, passInput;
    private ImageView showPassToggle;
    private TextView titleView, changeButton, cancelButton, confirmButton;
    private WifiDialogListener listener;

    /**
     * No arguments are stored; the listener is attached afterwards through setListener().
     */
    public static WifiDialog newInstance() {
        return new WifiDialog();
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Transparent background
        // Customize view elements
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.fragment_wifi_dialog, null);

        // Init wifi helper
        wifiHelper = new WifiProvisioner(getContext());

        // Views
        titleView = view.findViewById(R.id.title);
        ssidInput = view.findViewById(R.id.wifi_ssid);
        passInput = view.findViewById(R.id.wifi_pass);
        changeButton = view.findViewById(R.id.wifi_change);
        showPassToggle = view.findViewById(R.id.wifi_show_pass);
        cancelButton = view.findViewById(R.id.wifi_cancel);
        confirmButton = view.findViewById(R.id.wifi_confirm);


        // Change dialog width to a fixed size
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double width = metrics.widthPixels * 0.9;
        // Ninety percent of the screen width, for example 720 px gives 648 px, is applied to the
        // title so it sets the dialog's width.
        titleView.setLayoutParams(new LinearLayout.LayoutParams((int) width,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Disable SSID input, ask the user to change WiFi on system settings
        ssidInput.setFocusable(false);
        // Mask password input and focus it
        passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password is the only editable field, so it takes the focus at once.
        passInput.requestFocus();

        // Set listeners on buttons
        // Redirect the user to WiFi settings
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for the settings screen pauses this fragment, and on return onResume()
                // reloads the SSID and password for whatever network is then reported.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        showPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact comparison: the unmasked type is not the masked one, so every click
                // alternates between masked and shown.
                if (passInput.getInputType() == (
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                            InputType.TYPE_CLASS_TEXT);
                    showPassToggle.setImageResource(R.drawable.ic_android_eye_open_24dp);
                } else {
                    passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPassToggle.setImageResource(R.drawable.ic_android_eye_close_24dp);
                }
            }
        });
        // Without a listener, the buttons fall back to dismiss(); with one, they never call it here.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onCancel();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    dismiss();
                } else {
                    Map<String, String> map = new HashMap<>();
                    // The SSID is sent with its quotes already stripped, as filled in by onResume().
                    map.put("ssid", ssidInput.getText().toString());
                    map.put("pass", passInput.getText().toString());
                    listener.onConfirm(map);
                }
            }
        });

        return view;
    }

    public interface WifiDialogListener {
        void onCancel();
        void onConfirm(Map<String, String> map);
    }

    public void setListener(WifiDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update WiFi SSID & password
        ssidInput.setText(wifiHelper.getConnectionInfo().getSSID().replace("\"", ""));
        // The password shown is whatever readPreference() returns for the stripped SSID, so it
        // changes with the network after each resume and overwrites any text typed before the
        // pause.
        passInput.setText(wifiHelper.readPreference(
                wifiHelper.getConnectionInfo().getSSID().replace("\"", "")));
    }
}
