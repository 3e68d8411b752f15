// Stand-in for the permission helper library's result handling, called under the short name
// pub.devrel.easypermissions.c: c.a is the receiver of granted (a) and denied (b) permissions.
package pub.devrel.easypermissions;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class c {

    public interface a {
        void a(int requestCode, List<String> perms);

        void b(int requestCode, List<String> perms);
    }

    /**
     * True when one of the denied permissions will no longer be asked for (no rationale to show).
     */
    public static boolean a(Fragment fragment, List<String> perms) {
        for (String perm : perms) {
            if (!fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the results of a permission request to the receiver, granted and denied apart.
     */
    public static void a(int requestCode, String[] permissions, int[] grantResults, a receiver) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (!granted.isEmpty()) {
            receiver.a(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            receiver.b(requestCode, denied);
        }
    }
}
