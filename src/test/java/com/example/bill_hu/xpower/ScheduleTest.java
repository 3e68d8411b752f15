package com.example.bill_hu.xpower;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.example.bill_hu.xpower.activity.AddScheduleActivity;
import com.example.bill_hu.xpower.activity.DeviceDetail;
import com.example.bill_hu.xpower.cloud.ScheduleManager;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.powertech.xpower.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.example.bill_hu.xpower.DeviceTabsTest.cloud;
import static com.example.bill_hu.xpower.DeviceTabsTest.openDetail;
import static com.example.bill_hu.xpower.DeviceTabsTest.select;
import static com.example.bill_hu.xpower.DeviceTabsTest.tap;
import static com.example.bill_hu.xpower.DeviceTabsTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Schedules, on the DeviceDetail Schedule tab of a plug added to a new account. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static final String SCH = "/api/v4/devices/" + DeviceTabsTest.DSN + "/properties/sch";

    /** A schedule as the plug keeps it: bit 31 disabled, bit 24 switch on, bits 22..16 Sat..Sun, hour, minute. */
    private static long sch(int disabled, int on, int days, int hour, int minute) {
        return (long) disabled << 31 | on << 24 | days << 16 | hour << 8 | minute;
    }

    private static RecyclerView rows(ActivityController<DeviceDetail> detail) {
        return detail.get().findViewById(R.id.schedule_rcv);
    }

    private static String text(ActivityController<DeviceDetail> detail, int row, int id) {
        TextView view = rows(detail).getChildAt(row).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The schedule's row as the screen shows it: relay icon, time, AM/PM, repeat days, switch. */
    private static String row(ActivityController<DeviceDetail> detail, int row) {
        ImageView relay = rows(detail).getChildAt(row).findViewById(R.id.sch_relay_im);
        boolean on = shadowOf(relay.getDrawable()).getCreatedFromResId() == R.drawable.btn_device_on_press2;
        Switch enabled = rows(detail).getChildAt(row).findViewById(R.id.sch_sw);
        return (on ? "ON " : "OFF ") + text(detail, row, R.id.sch_time) + " " + text(detail, row, R.id.ts) + " |"
                + text(detail, row, R.id.sch_repeat) + "| " + (enabled.isChecked() ? "enabled" : "disabled");
    }

    /** The schedule screen that the tap started, set up as the system would start it. */
    private static ActivityController<AddScheduleActivity> editor(ActivityController<DeviceDetail> detail) {
        Intent intent = TestSupport.startedActivity(detail.get(), AddScheduleActivity.class);
        return Robolectric.buildActivity(AddScheduleActivity.class, intent).setup();
    }

    private static void pickTime(ActivityController<AddScheduleActivity> editor, int hour, int minute) {
        tap(editor.get().findViewById(R.id.add_sch_time));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Enters the Schedule tab again and waits until the schedules it fetches are drawn. */
    private static void reload(ActivityController<DeviceDetail> detail) {
        select(detail, 1);
        SwipeRefreshLayout refresh = detail.get().findViewById(R.id.schedule_swipe_refresh);
        TestSupport.waitUntil(() -> !refresh.isRefreshing() && !rows(detail).isLayoutRequested());
    }

    /** Save; the editor closes once the cloud has it, and the list comes back to the front. */
    private static void save(ActivityController<AddScheduleActivity> editor, ActivityController<DeviceDetail> detail) {
        tapMenu(editor, R.id.save);
        TestSupport.waitUntil(() -> editor.get().isFinishing());
        detail.pause().resume();
        TestSupport.waitUntil(() -> true);
    }

    // A new schedule is added through the schedule screen, listed, and edited
    @Test
    public void addAndEditSchedule() {
        ActivityController<DeviceDetail> detail = openDetail(1);
        tapMenu(detail, R.id.add);
        ActivityController<AddScheduleActivity> editor = editor(detail);
        ImageView relay = editor.get().findViewById(R.id.add_sch_relay_im);
        assertEquals(R.drawable.btn_device_on_press2, shadowOf(relay.getDrawable()).getCreatedFromResId());
        pickTime(editor, 19, 5);
        tap(editor.get().findViewById(R.id.sch_date_im7));
        tap(editor.get().findViewById(R.id.sch_date_im));
        save(editor, detail);
        assertEquals("ON 07:05 PM |Weekdays| enabled", row(detail, 0));

        tap(rows(detail).getChildAt(0));
        editor = editor(detail);
        pickTime(editor, 6, 30);
        save(editor, detail);
        assertEquals(1, rows(detail).getAdapter().getItemCount());
        assertEquals("ON 06:30 AM |Weekdays| enabled", row(detail, 0));
    }

    // The 32-bit values decode to rows (AM/PM at 0 h and 12 h, 12 h or 24 h as Settings saved it);
    // the enable switch encodes the row back with only the top bit changed
    @Test
    public void scheduleBitsBothWays() throws Exception {
        ActivityController<DeviceDetail> detail = openDetail(0);
        long first = sch(1, 0, 0b1000001, 0, 15);
        long second = sch(0, 1, 0b1010011, 12, 45);
        cloud("POST", SCH, "{\"value\":{\"sch0\":" + first + ",\"sch1\":" + second + "}}");
        reload(detail);
        assertEquals("OFF 12:15 AM |Weekends| disabled", row(detail, 0));
        assertEquals("ON 12:45 PM | Sat Thu Mon Sun| enabled", row(detail, 1));

        tap(rows(detail).getChildAt(1).findViewById(R.id.sch_sw));
        TestSupport.waitUntil(() -> cloud("GET", SCH, null).contains(":" + (second | 1L << 31)));
        assertEquals(first, new JSONObject(cloud("GET", SCH, null)).getJSONObject("desired").getLong("sch0"));

        CredentialStore.getInstance(detail.get()).setTimeFormat(1);
        reload(detail);
        assertEquals("ON 12:45  | Sat Thu Mon Sun| disabled", row(detail, 1));
        assertEquals("OFF 00:15  |Weekends| disabled", row(detail, 0));
    }

    // At most 10 schedules; swiping one away moves the later ones down a place on the plug and in the app
    @Test
    public void deleteShiftsLaterSchedulesDown() throws Exception {
        ActivityController<DeviceDetail> detail = openDetail(0);
        StringBuilder ten = new StringBuilder();
        for (int i = 0; i < 10; i++)
            ten.append(i == 0 ? "" : ",").append("\"sch").append(i).append("\":").append(sch(0, 1, 0b1111111, i * 2, 0));
        cloud("POST", SCH, "{\"value\":{" + ten + "}}");
        reload(detail);
        tapMenu(detail, R.id.add);
        assertNull(TestSupport.startedActivity(detail.get(), AddScheduleActivity.class));

        swipeLeft(rows(detail), rows(detail).getChildAt(0));
        TestSupport.waitUntil(() -> rows(detail).getAdapter().getItemCount() == 9 && !cloud("GET", SCH, null).contains("sch9"));
        JSONObject left = new JSONObject(cloud("GET", SCH, null)).getJSONObject("desired");
        for (int i = 0; i < 9; i++)
            assertEquals(sch(0, 1, 0b1111111, (i + 1) * 2, 0), left.getLong("sch" + i));
        TestSupport.waitUntil(() -> text(detail, 0, R.id.sch_time).equals("02:00"));

        tapMenu(detail, R.id.add);
        assertEquals(9, TestSupport.startedActivity(detail.get(), AddScheduleActivity.class).getIntExtra("position", -1));

        // AM/PM moves down with the times
        ScheduleManager schedules = ScheduleManager.getInstance(detail.get());
        schedules.removeSchedule(0);
        assertEquals("12:00 PM", schedules.getTime(4) + " " + schedules.getMeridiem(4));
    }

    /** A finger drags the row to the left across the list and lifts. */
    private static void swipeLeft(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getRight() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    row.getRight() - 10 - i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                row.getLeft() - 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
