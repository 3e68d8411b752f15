/*
 * Shows two settings rows, time format and password, and edits each through a dialog. The stored
 * time format is read from CredentialStore into timeFormat and shown as "12" or "24"; a choice
 * made in ChooseDialog is written back and then read again. Changing the password collects three
 * fields in a MessageDialog and checks them locally. It then calls AuthManager behind a loading
 * dialog, which the callback dismisses on both success and error.
 */
package com.example.bill_hu.xpower.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bill_hu.xpower.callback.AuthCallback;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.ChooseDialog;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.errors.AwsErrorMapper;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.powertech.xpower.R;

import java.util.Map;

public class SettingsFragment extends android.support.v4.app.Fragment
{
    private Toolbar toolbar;
    private LinearLayout timeLayout, passLayout;
    private TextView timeText, passText;
    /**
     * Mirrors the stored time format, 0 or 1. It is passed to ChooseDialog as the current choice
     * and refreshed after each choice.
     */
    int timeFormat;
    /**
     * Shown by the password confirm handler and dismissed by changePassword's callbacks, so both
     * must use this same instance.
     */
    private LoadingDialog progressDialog;

    // constructor
    public SettingsFragment()
    {
    }

    // Factory method
    public static SettingsFragment newInstance(){
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        toolbar = getActivity().findViewById(R.id.toolbar);
        progressDialog = new LoadingDialog(getContext());

        timeLayout = view.findViewById(R.id.setting_time_layout);
        passLayout = view.findViewById(R.id.setting_pass_layout);
        timeText = view.findViewById(R.id.setting_time);
        passText = view.findViewById(R.id.setting_pass);

        toolbar.setTitle(R.string.settings);

        // A stored value other than 0 or 1 leaves the text as set by the layout.
        timeFormat = CredentialStore.getInstance(getContext()).getTimeFormat();
        // 0 = 12 hr format, 1 = 24 hr format
        if (timeFormat == 0) { timeText.setText("12"); }
        else if (timeFormat == 1) { timeText.setText("24"); }

        // Time format button click listener
        timeLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The current format is passed in so the dialog can open with that choice
                // selected.
                ChooseDialog dialog = ChooseDialog.newInstance(getString(R.string.time_format), timeFormat);
                dialog.show(getFragmentManager(), "dialog");
                dialog.setListener(new ChooseDialog.ChoiceListener() {
                    @Override
                    public void onChoice(String result) {
                        // "rb1" stores 0 (12-hour) and "rb2" stores 1 (24-hour). Any other result
                        // saves nothing.
                        if(result.equals("rb1")){
                            timeText.setText("12");
                            CredentialStore.getInstance(getContext()).setTimeFormat(0);
                        }
                        else if(result.equals("rb2")) {
                            timeText.setText("24");
                            CredentialStore.getInstance(getContext()).setTimeFormat(1);
                        }
                        // timeFormat is read back from the store rather than copied from the
                        // choice, so it matches whatever was actually saved.
                        timeFormat = CredentialStore.getInstance(getContext()).getTimeFormat();
                    } });
            } });

        // Password button click listener
        passLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The dialog returns its fields by key: ed1 is sent as the current password, ed2
                // as the new one, and ed3 must equal ed2.
                final MessageDialog dialog = MessageDialog.newInstance(4,getString(R.string.change_pass));
                dialog.setCancelable(true);
                dialog.show(getFragmentManager(), "dialog");
                dialog.setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Map<String, String> result) {
                        // An empty current or new password is rejected first, and the match is
                        // checked only after that. For example, ed2 "abc" with ed3 empty fails as
                        // a mismatch. All three keys must be present in the result.
                        if (result.get("ed1").isEmpty() || result.get("ed2").isEmpty())
                            MessageDialog.newInstance(0,getString(R.string.pass_blank)).show(getFragmentManager(), "dialog");
                        else if (!result.get("ed2").equals(result.get("ed3")))
                            MessageDialog.newInstance(0,getString(R.string.pass_match_error)).show(getFragmentManager(), "dialog");
                        else {
                            // The loading dialog is shown before the input dialog closes and the
                            // request starts, and only the callbacks dismiss it.
                            progressDialog.showLoading(getString(R.string.process_login), false, null);
                            dialog.dismiss();
                            changePassword(result.get("ed1"), result.get("ed2"));
                        }
                    }
                });
            } });


        return view;
    }

    // Layout edit methods
    private void changePassword(String currentPass, final String newPass){
        final AuthManager authManager = AuthManager.getInstance(getContext());
        // Sends the signed-in user's id, so getCurrentUser must return a user here.
        authManager.changePassword(authManager.getCurrentUser().getUserId(), currentPass, newPass, new AuthCallback() {
            @Override
            public void onError(Exception error) {
                progressDialog.dismiss();
                // The exception is turned into a readable message by AwsErrorMapper before it is
                // shown.
                MessageDialog.newInstance(0,AwsErrorMapper.getInstance().toErrorMessage(error)).show(getFragmentManager(), "dialog");
            }
            @Override
            public void onSuccess(String message) {
                // The saved password is replaced only on success, so a failed change keeps the old
                // stored value.
                CredentialStore.getInstance(getContext()).setPassword(newPass);
                progressDialog.dismiss();
                MessageDialog.newInstance(0,message).show(getFragmentManager(), "dialog");
            }
        });
    }
}
