/*
 * Pushed events are driven end to end: push builds the data map a push would carry and hands it to
 * a freshly created PushMessageService, which stores the event and posts a notification, and rows
 * reads the Events list back in on-screen order. The first test checks order, time text, icons,
 * delete mode and the open-device tap on that list. The second checks the posted notification and
 * that its tap reaches the running MainActivity as a new intent. Both start from
 * TestSupport.signedInMain, so every event lands in a fresh signed-in account.
 */
package com.example.bill_hu.xpower;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bill_hu.xpower.activity.DeviceDetail;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.cloud.PushMessageService;
import com.google.firebase.messaging.RemoteMessage;
import com.powertech.xpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Pushed events: delivered to the app's push receiver as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    // Stored events, newest first with icon by code and time; delete mode removes a row; a tap opens the device
    @Test
    public void eventsListDeletesAndOpensTheDevice() throws Exception {

        ActivityController<MainActivity> main = TestSupport.signedInMain();
        String plug = "PT17430000000051";
        TestSupport.addPlug(main.get(), plug);
        // Pushed oldest first and 600 s apart, with the middle event for a plug the user never
        // added, so the newest-first order and the missing arrow on row 1 are both really tested.
        push("Plug switched off", 1700000000L, "1", plug);
        push("Power alarm", 1700000600L, "257", "PT17439999999999");
        push("Timer ended", 1700001200L, "769", plug);
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.events, 0);
        // Rows are drawn asynchronously after the drawer switches to Events, so the count is
        // polled rather than read at once.
        TestSupport.waitUntil(() -> rows(main.get()).size() == 3);

        String[] messages = {"Timer ended", "Power alarm", "Plug switched off"};
        long[] times = {1700001200L, 1700000600L, 1700000000L};
        int[] icons = {R.drawable.events_reminders, R.drawable.events_alarms, R.drawable.events_notices};
        // Built in the system default zone, as the expected text must match what the row shows for
        // the same epoch seconds.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm, MM-dd-yyyy").withZone(ZoneId.systemDefault());
        for (int i = 0; i < 3; i++) {
            View row = rows(main.get()).get(i);
            assertEquals(messages[i], ((TextView) row.findViewById(R.id.event_msg_tx)).getText().toString());
            assertEquals(format.format(Instant.ofEpochSecond(times[i])), ((TextView) row.findViewById(R.id.event_time_tx)).getText().toString());
            assertEquals(icons[i], resource((ImageView) row.findViewById(R.id.event_type_im)));
        }
        // the arrow shows only for events of a device the user has
        assertEquals(View.INVISIBLE, rows(main.get()).get(1).findViewById(R.id.event_index_im).getVisibility());

        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        // Delete mode swaps each arrow for a clear icon; tapping it on row 0 drops "Timer ended",
        // so "Power alarm" moves to the top.
        toolbar.getMenu().performIdentifierAction(R.id.delete, 0);
        TestSupport.waitUntil(() -> resource((ImageView) rows(main.get()).get(0).findViewById(R.id.event_index_im)) == R.drawable.ic_clear_black_24dp);
        rows(main.get()).get(0).findViewById(R.id.event_index_im).performClick();
        TestSupport.waitUntil(() -> rows(main.get()).size() == 2);
        assertEquals("Power alarm", ((TextView) rows(main.get()).get(0).findViewById(R.id.event_msg_tx)).getText().toString());

        // A second toggle leaves delete mode and brings the arrow back; row 1 is now "Plug
        // switched off", the event of the added plug.
        toolbar.getMenu().performIdentifierAction(R.id.delete, 0);
        TestSupport.waitUntil(() -> resource((ImageView) rows(main.get()).get(1).findViewById(R.id.event_index_im)) == R.drawable.btn_tutorial_arrow_forwrd);
        // Advancing the clock a second before the click, as the shared tap helper does, keeps it
        // clear of the app's click guard.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        rows(main.get()).get(1).performClick();
        Intent detail = TestSupport.startedActivity(main.get(), DeviceDetail.class);
        assertNotNull(detail);
        assertEquals(plug, detail.getStringExtra("dsn"));

        // once the user has the other device too, every event shows the arrow on the next visit
        TestSupport.addPlug(main.get(), "PT17439999999999");
        // Pausing and resuming makes the screen fetch the device list again, which is what lets
        // the arrows update.
        main.pause().resume();
        TestSupport.waitUntil(() -> rows(main.get()).stream().allMatch(row -> row.findViewById(R.id.event_index_im).getVisibility() == View.VISIBLE));
    }

    // A pushed message is stored and notified on channel "msg"; its tap brings the running MainActivity to Events
    @Test
    public void pushIsNotifiedAndItsTapOpensEvents() throws Exception {

        ActivityController<MainActivity> main = TestSupport.signedInMain();
        push("Plug overheated", 1700000000L, "257", "PT17430000000052");

        Application app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("msg", notification.getChannelId());
        assertEquals("Plug overheated", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the PendingIntent records the started activity on the shadow application, where
        // the next line picks it up.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(tap.getComponent(), 0);
        // Single-top launch mode is what lets the tap reach the already running activity, so the
        // intent is delivered to the same controller instead of building a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        main.newIntent(tap);
        TestSupport.waitUntil(() -> rows(main.get()).size() == 1);
        assertEquals("Plug overheated", ((TextView) rows(main.get()).get(0).findViewById(R.id.event_msg_tx)).getText().toString());
    }

    /** A message from the push service, handed to the app's receiver. */
    private static void push(String message, long time, String value, String uuid) {

        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("time", String.valueOf(time));
        data.put("value", value);
        data.put("uuid", uuid);
        // A new service per push: create() runs onCreate before onMessageReceived gets the
        // RemoteMessage built from the map.
        Robolectric.buildService(PushMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The Events screen's rows, top to bottom. */
    private static List<View> rows(MainActivity main) {

        // Null while Events is not the shown screen; the loop then returns an empty list, so waits
        // simply keep polling.
        RecyclerView list = main.findViewById(R.id.event_rcv);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        // Child order need not follow screen order after a delete, so rows are sorted by their top
        // edge.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    private static int resource(ImageView image) {
        // Compared by the resource id each drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
