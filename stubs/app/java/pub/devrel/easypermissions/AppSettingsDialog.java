// Stand-in for the permission helper library's go-to-settings dialog
// (pub.devrel.easypermissions.AppSettingsDialog, built with AppSettingsDialog.Builder): title, rationale
// and a button that opens the app's system settings page.
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {

    public static class Builder {
        private final Fragment fragment;
        /**
         * Unset values stay 0 here; the library supplies its own default title and button text.
         */
        private int title;
        private int rationale;
        private int positiveButton;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setRationale(int rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButton(int positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }

    private final Builder builder;

    private AppSettingsDialog(Builder builder) {
        this.builder = builder;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        final Fragment fragment = builder.fragment;
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(builder.title)
                .setMessage(builder.rationale)
                .setPositiveButton(builder.positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the library, no result comes back to onActivityResult on return
                        // from settings.
                        fragment.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", fragment.getActivity().getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
