/*
 * Shows the app's version name, prefixed with "V", and sets the activity's shared toolbar title to
 * the about string each time its view is built.
 */
package com.example.bill_hu.xpower.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    private Toolbar toolbar;
    private TextView versionText;

    public static AboutFragment newInstance(){
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout parameters from the XML, which is
        // why they are set in code below.
        View view = inflater.inflate(com.powertech.xpower.R.layout.fragment_about,null);
        // let the root view fill the width and wrap its content height
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        toolbar = getActivity().findViewById(com.powertech.xpower.R.id.toolbar);
        versionText = view.findViewById(com.powertech.xpower.R.id.about_ver);

        toolbar.setTitle(getString(com.powertech.xpower.R.string.about));

        versionText.setText(getAppVersion());

        return view;
    }

    public  String getAppVersion() {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
            .getPackageInfo(getActivity().getPackageName(), 0);
            // For a versionName of "1.2" this returns "V1.2".
            return "V"+packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure the error text is returned instead and shown in the same version label.
            return "Error in getting app version " +e.getLocalizedMessage();
        }
    }
}
