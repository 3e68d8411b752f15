/*
 * Hosts a series of fragments in one container, starting with WifiTutorialFragment, and exposes
 * itself through a static reference so other code can swap fragments. replaceFragment swaps the
 * current fragment without history. pushFragment animates the change and adds it to the back
 * stack, so back returns to the previous fragment. The static reference is set in onCreate and
 * cleared in onDestroy.
 */
package com.example.bill_hu.xpower.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.example.bill_hu.xpower.fragments.WifiTutorialFragment;
import com.example.bill_hu.xpower.utility.ActivityUtils;
import com.powertech.xpower.R;

public class WiFiActivity extends AppCompatActivity {

    private Toolbar toolbar;

//---------------------------------------------------------------------------------------------------------------------
//             FIELD + METHODS
//---------------------------------------------------------------------------------------------------------------------

    private static WiFiActivity wifiActivity = null;

    /**
     * Get instance of this class.
     */
    public static WiFiActivity getInstance() {
        // Returns the most recently created instance, or null before the first onCreate and after
        // onDestroy.
        return wifiActivity;
    }

    /**
     * A null fragment is ignored; otherwise the keyboard is hidden and the fragment is swapped
     * with no back-stack entry.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            ActivityUtils.hideKeyboard(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.wifi_fragment_container, fragment).commit();
        }
    }

    public void pushFragment(Fragment fragment) {
        if (fragment != null) {
            ActivityUtils.hideKeyboard(this);
            // The last two animations play when this entry is popped, reversing the slide.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim
                    .slide_right_out)
                    .addToBackStack(null)
                    .replace(R.id.wifi_fragment_container, fragment)
                    .commit();
        }
    }

//---------------------------------------------------------------------------------------------------------------------
//             LIFE CYCLE
//---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        wifiActivity = null;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // With fragments on the back stack, super pops one; otherwise it finishes the activity and
        // the slide applies.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        wifiActivity = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);

        // show the first fragment from a posted runnable
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Placed with replaceFragment, so the tutorial is not on the back stack and back
                // from it finishes the activity.
                WiFiActivity.this.replaceFragment(WifiTutorialFragment.newInstance());
            }
        });

    }

    /**
     * Writes nothing and skips the superclass call, so no view or fragment state goes into
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

}
