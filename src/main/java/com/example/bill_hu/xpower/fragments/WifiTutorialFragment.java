/*
 * Shows the opening step of Wi-Fi provisioning: an endlessly looping frame animation and a next
 * button that pushes the QR-scan fragment through WiFiActivity. The toolbar's back arrow hands off
 * to the activity's back handling.
 */
package com.example.bill_hu.xpower.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.example.bill_hu.xpower.activity.WiFiActivity;
import com.powertech.xpower.R;

public class WifiTutorialFragment extends Fragment {
    private Toolbar toolbar;
    private Button nextButton;
    private ImageView tutorialImage;
    private AnimationDrawable animation;

    public static WifiTutorialFragment newInstance() {
        return new WifiTutorialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_prov_tutorial, container, false);

        toolbar = getActivity().findViewById(R.id.toolbar);
        tutorialImage = view.findViewById(R.id.wifi_tutorial);
        nextButton = view.findViewById(R.id.next);

        toolbar.setTitle(R.string.wifi_prov);
        tutorialImage.setImageResource(R.drawable.wifi_p1_anim);
        // The cast needs the drawable resource to be an animation-list; setOneShot(false) makes it
        // loop until the view goes away.
        animation = (AnimationDrawable) tutorialImage.getDrawable();
        animation.setOneShot(false);
        animation.start();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates through WiFiActivity's static instance rather than through this
                // fragment's host activity.
                WiFiActivity.getInstance().pushFragment(WiFiProvQRScanFragment.newInstance());
            }
        });
        return view;
    }
}
