// Stand-in for the permission helper library's go-to-settings dialog, called under the short name
// pub.devrel.easypermissions.b (b.a is its builder): title, rationale and a button that opens the
// app's system settings page.
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class b {

    public static class a {
        private final Fragment fragment;
        private int title;
        private int rationale;
        private int positiveButton;

        public a(Fragment fragment) {
            this.fragment = fragment;
        }

        public a a(int title) {
            this.title = title;
            return this;
        }

        public a b(int rationale) {
            this.rationale = rationale;
            return this;
        }

        public a c(int positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public b a() {
            return new b(this);
        }
    }

    private final a builder;

    private b(a builder) {
        this.builder = builder;
    }

    /**
     * Shows the dialog.
     */
    public void a() {
        final Fragment fragment = builder.fragment;
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(builder.title)
                .setMessage(builder.rationale)
                .setPositiveButton(builder.positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", fragment.getActivity().getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
