package com.example.bill_hu.xpower;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.activity.LoginActivity;
import com.example.bill_hu.xpower.callback.AuthCallback;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.cloud.NotificationHelper;
import com.example.bill_hu.xpower.cloud.ScheduleManager;
import com.example.bill_hu.xpower.cloud.SessionFetcher;
import com.example.bill_hu.xpower.cloud.TimerManager;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.utility.ClickGuard;
import com.powertech.xpower.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.DeviceCloudServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-ins started as AppStart starts them, waiting on the main looper
 * (Volley and the sign-in threads deliver there), and the sign-up / sign-in path through the app's
 * own screens.
 */
public final class TestSupport {

    public static final String PASSWORD = "Secret-123";

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier done) {

        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            SystemClock.sleep(20);
        }
    }

    /** The last code the sign-in stand-in "mailed" to this user (it writes them to the log). */
    public static String codeFor(String user) {

        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CognitoStandIn")) {
            if (item.msg.contains(" for " + user + ": "))
                code = item.msg.substring(item.msg.lastIndexOf(": ") + 2);
        }
        return code;
    }

    public static String newEmail() {

        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Launches the manifest's launcher screen, as a new start of the app. Each test is a new app
     * under Robolectric, but the JVM keeps the app's singletons (and their request queues, whose
     * deliveries the looper reset between tests drops) and ClickGuard's last tap, taken on another
     * test's clock: they are dropped here, as a new process would.
     */
    public static ActivityController<LoginActivity> login() {

        DeviceCloudServer.start();
        for (Class<?> singleton : new Class<?>[]{AuthManager.class, SessionFetcher.class, DeviceManager.class,
                IotMqttClient.class, NotificationHelper.class, ScheduleManager.class, TimerManager.class}) {
            try {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        try {
            Field lastTap = ClickGuard.class.getDeclaredField("lastClickTime");
            lastTap.setAccessible(true);
            lastTap.setLong(null, -500L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Types into the login screen and taps Sign in. */
    public static void signIn(Activity login, String email, String password) {

        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        ((Button) login.findViewById(R.id.login_signin)).performClick();
    }

    /**
     * A new confirmed user signed in through the login screen; returns the MainActivity that the
     * login screen starts, set up as the system would.
     */
    public static ActivityController<MainActivity> signedInMain() {

        String email = newEmail();
        final ActivityController<LoginActivity> login = login();
        AuthManager auth = AuthManager.getInstance(login.get());
        authCall(callback -> auth.signUp(email, PASSWORD, callback));
        authCall(callback -> auth.confirmSignUp(email, codeFor(email), callback));

        signIn(login.get(), email, PASSWORD);
        return mainStartedBy(login.get());
    }

    /** Runs a request of the app's, waits for its answer and returns it; an error fails the test. */
    public static String call(Consumer<ResponseCallback> request) {

        final String[] answer = new String[1];
        final boolean[] done = new boolean[1];
        request.accept(new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
                done[0] = true;
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        waitUntil(() -> done[0]);
        return answer[0];
    }

    /** Runs a user pool call of AuthManager's and waits for its success; an error fails the test. */
    public static void authCall(Consumer<AuthCallback> request) {

        final boolean[] done = new boolean[1];
        request.accept(new AuthCallback() {
            @Override
            public void onSuccess(String message) {
                done[0] = true;
            }

            @Override
            public void onError(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        waitUntil(() -> done[0]);
    }

    /** Puts the plug on the user's account as the add-plug screens do: added, then the devices and its properties fetched. */
    public static void addPlug(Activity activity, String dsn) {

        DeviceManager devices = DeviceManager.getInstance(activity);
        call(callback -> devices.addDevice(dsn, callback));
        call(devices::fetchDevices);
        call(callback -> devices.fetchProperties(dsn, callback));
    }

    /** The MainActivity that this activity starts, created from the started intent. */
    public static ActivityController<MainActivity> mainStartedBy(final Activity activity) {

        waitUntil(() -> startedActivity(activity, MainActivity.class) != null);
        // taken off the record, so that a later start is not mistaken for this one
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil(() -> true);
        return main;
    }

    /** The last intent this activity started for the given screen, or null. */
    public static Intent startedActivity(Activity activity, Class<? extends Activity> screen) {

        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(screen.getName()))
            return next;
        return null;
    }

    /** The dialog (tag "dialog") on top once it is another than the previous one and has its view. */
    public static Fragment nextDialog(AppCompatActivity activity, Fragment previous) {

        Fragment[] top = new Fragment[1];
        waitUntil(() -> {
            top[0] = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            return top[0] != null && top[0] != previous && top[0].getView() != null;
        });
        return top[0];
    }
}
