/*
 * Edits one schedule entry of a device. onCreate reads the title, device id ("dsn") and list
 * position from the Intent. It then fills the relay switch, time, AM/PM label and seven day
 * toggles from the ScheduleManager entry at that position, and wires listeners that change only
 * local fields. Nothing is written back until the toolbar save item is pressed: that copies
 * action, weekdays and time into ScheduleManager and calls saveSchedule. saveSchedule uploads the
 * entry, refetches the device's schedules, and closes the screen only after both requests succeed.
 */
package com.example.bill_hu.xpower.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.ScheduleManager;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.powertech.xpower.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddScheduleActivity extends AppCompatActivity {

  /**
   * Per-day selection flags held as the strings "0" or "1". onCreate loads them from the stored
   * weekdays mask and the day listeners flip them. Save joins them, Saturday first, into the
   * seven-character mask.
   */
  String sunState = "0";
  String monState = "0";
  String tueState = "0";
  String wedState = "0";
  String thuState = "0";
  String friState = "0";
  String satState = "0";
  /**
   * Relay action to save: true stands for "1" and false for "0".
   */
  Boolean turnOn;

  private Toolbar toolbar;
  private ImageView sunImage, monImage, tueImage, wedImage, thuImage, friImage, satImage, relayImage;
  private TextView timeText, ampmText;
  private TimePickerDialog timePickerDialog;
  /**
   * Set only in the 12-hour branch. A non-null inputFormat later tells the save handler that
   * parsedTime holds the 24-hour time to store.
   */
  SimpleDateFormat inputFormat, displayFormat;
  Date parsedTime;
  private ScheduleManager scheduleManager;
  private LoadingDialog loadingDialog;

  /**
   * title labels the toolbar, dsn names the device for the schedule requests, and position selects
   * the entry read and written in ScheduleManager. All come from the launching Intent, with
   * position defaulting to 0.
   */
  String title, dsn, timeValue;
  int position;

  /**
   * Chains two requests: the fetch starts only inside the upload's success callback, and the
   * screen closes only inside the fetch's success callback. On either error the loading dialog is
   * dismissed, the mapped Volley message is toasted on MainActivity's instance, and this screen
   * stays open so the user can press save again.
   */
  public void saveSchedule(int position) {
    loadingDialog.showLoading(getString(R.string.process_loading), false, null);
    scheduleManager.uploadSchedule(dsn, position, false, new ResponseCallback() {
      @Override
      public void onError(VolleyError error) {
        loadingDialog.dismiss();
        Toast.makeText(MainActivity.getInstance(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onSuccess(String response) {
        scheduleManager.fetchSchedules(dsn, new ResponseCallback() {
          @Override
          public void onError(VolleyError error) {
            loadingDialog.dismiss();
            Toast.makeText(MainActivity.getInstance(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onSuccess(String response) {
            loadingDialog.dismiss();
            onBackPressed();
          }
        });
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super has handled back, so the exit uses the slide animations. saveSchedule and
    // the toolbar arrow both leave through here.
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
  }

  @Override

  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_device_addschedule);
    loadingDialog = new LoadingDialog(this);
    scheduleManager = ScheduleManager.getInstance(this);

    title = getIntent().getStringExtra("title");
    dsn = getIntent().getStringExtra("dsn");
    position = getIntent().getIntExtra("position", 0);

    toolbar = findViewById(R.id.toolbar);
    timeText = findViewById(R.id.add_sch_time);
    ampmText = findViewById(R.id.add_sch_ts);
    relayImage = findViewById(R.id.add_sch_relay_im);

    sunImage = findViewById(R.id.sch_date_im);
    monImage = findViewById(R.id.sch_date_im2);
    tueImage = findViewById(R.id.sch_date_im3);
    wedImage = findViewById(R.id.sch_date_im4);
    thuImage = findViewById(R.id.sch_date_im5);
    friImage = findViewById(R.id.sch_date_im6);
    satImage = findViewById(R.id.sch_date_im7);

    this.setSupportActionBar(toolbar);
    // Posted so it runs after onCreate returns, once setSupportActionBar has taken the toolbar, so
    // the icon and title set here are the ones shown.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setTitle(title);
      }
    });
    // Action "1" means on and "0" means off.
    if (scheduleManager.getRelayAction(position).equals("0")) {
      turnOn = false;
      relayImage.setImageResource(R.drawable.btn_device_off);

    } else if (scheduleManager.getRelayAction(position).equals("1")) {
      turnOn = true;
      relayImage.setImageResource(R.drawable.btn_device_on_press2);
    }

    // The AM/PM label is loaded even in 24-hour mode, where it is hidden just below.
    ampmText.setText(scheduleManager.getMeridiem(position));

    // Supplies the picker's starting hour and minute, which are the current clock time rather than
    // the stored schedule time.
    GregorianCalendar calendar = new GregorianCalendar();
    // Time format setting: 1 is the 24-hour clock, 0 the 12-hour clock
    if (CredentialStore.getInstance(this).getTimeFormat() == 1) {
      ampmText.setVisibility(View.INVISIBLE);
      // In 24-hour mode the stored text is shown as is. Because inputFormat stays null, save
      // stores the displayed text back.
      timeText.setText(scheduleManager.getTime(position));
      timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
          // Zero-padded, e.g. hour 7 and minute 5 give "07:05", the same HH:mm form the save
          // handler stores.
          timeText.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
        }
      }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
    } else if (CredentialStore.getInstance(this).getTimeFormat() == 0) {
      ampmText.setVisibility(View.VISIBLE);
      // Stored times are read as 24-hour HH:mm and shown as 12-hour hh:mm, e.g. "18:30" shows as
      // "06:30" with AM/PM in the separate label.
      inputFormat = new SimpleDateFormat("HH:mm");
      displayFormat = new SimpleDateFormat("hh:mm");
      try {
        timeValue = scheduleManager.getTime(position);
        parsedTime = inputFormat.parse(timeValue);
        timeText.setText(displayFormat.format(parsedTime));
      } catch (final ParseException e) {
        e.printStackTrace();
      }

      timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
          try {
            // Rebuilds the 24-hour string so parsedTime keeps the full hour. Picking 15:05 gives
            // parsedTime for "15:05", the label "PM" and the display "03:05".
            timeValue = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
            parsedTime = inputFormat.parse(timeValue);
            // hourOfDay runs 0 to 23, so hour 12 counts as PM and hour 0 as AM.
            if (hourOfDay >= 12) {
              ampmText.setText("PM");
            } else {
              ampmText.setText("AM");
            }
            timeText.setText(displayFormat.format(parsedTime));

          } catch (final ParseException e) {
            e.printStackTrace();
          }
        }
      }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    }

    // The weekdays mask is read right to left: index 6 is Sunday, 5 Monday, and so on down to 0,
    // Saturday. For "0000011" only Monday and Sunday start selected. getWeekdays must return at
    // least seven characters, or substring throws.
    if (scheduleManager.getWeekdays(position).substring(6, 7).equals("1")) {
      sunState = "1";
      sunImage.setImageResource(R.drawable.device_schedule_sun_1);
    }
    if (scheduleManager.getWeekdays(position).substring(5, 6).equals("1")) {
      monState = "1";
      monImage.setImageResource(R.drawable.device_schedule_mon_1);
    }
    if (scheduleManager.getWeekdays(position).substring(4, 5).equals("1")) {
      tueState = "1";
      tueImage.setImageResource(R.drawable.device_schedule_tue_1);
    }
    if (scheduleManager.getWeekdays(position).substring(3, 4).equals("1")) {
      wedState = "1";
      wedImage.setImageResource(R.drawable.device_schedule_wed_1);
    }
    if (scheduleManager.getWeekdays(position).substring(2, 3).equals("1")) {
      thuState = "1";
      thuImage.setImageResource(R.drawable.device_schedule_thu_1);
    }
    if (scheduleManager.getWeekdays(position).substring(1, 2).equals("1")) {
      friState = "1";
      friImage.setImageResource(R.drawable.device_schedule_fri_1);
    }
    if (scheduleManager.getWeekdays(position).substring(0, 1).equals("1")) {
      satState = "1";
      satImage.setImageResource(R.drawable.device_schedule_sat_1);
    }

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.save:
            // Joined Saturday first so the order matches the one read in onCreate. For example,
            // with only Monday and Friday selected the result is "0100010".
            String newWeekdaysString = satState + friState + thuState + wedState + tueState + monState + sunState;
            // With no day selected the press does nothing: no values change, no request is sent
            // and the screen stays open.
            if (!newWeekdaysString.equals("0000000")) {
              // The action, weekdays and time are set on scheduleManager before saveSchedule uploads
              // this position.
              if (turnOn) {
                scheduleManager.setAction(position, "1");
              } else {
                scheduleManager.setAction(position, "0");
              }
              scheduleManager.setWeekdays(position, newWeekdaysString);
              if (inputFormat != null && parsedTime != null) {
                // The 12-hour display lacks AM/PM, so store the 24-hour value
                scheduleManager.setTime(position, inputFormat.format(parsedTime));
              } else {
                // Reached in 24-hour mode, or in 12-hour mode when the stored time never parsed
                // and no time was picked; the displayed text is stored.
                scheduleManager.setTime(position, timeText.getText().toString());
              }
              saveSchedule(position);
            }
            break;
        }

        // Returns true for every item, so each click counts as handled.
        return true;
      }
    });

    timeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        timePickerDialog.show();
      }
    });

    // Flips only the local flag and image. The ScheduleManager entry changes when save is pressed.
    relayImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (turnOn) {
          turnOn = false;
          relayImage.setImageResource(R.drawable.btn_device_off);
        } else {
          turnOn = true;
          relayImage.setImageResource(R.drawable.btn_device_on_press2);
        }
      }
    });

    // Each day toggle flips its flag between "0" and "1" and switches between the "_1" selected
    // image and the plain one.
    sunImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (sunState.equals("0")) {
          sunState = "1";
          sunImage.setImageResource(R.drawable.device_schedule_sun_1);
        } else {
          sunState = "0";
          sunImage.setImageResource(R.drawable.device_schedule_sun);
        }
      }
    });

    monImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (monState.equals("0")) {
          monState = "1";
          monImage.setImageResource(R.drawable.device_schedule_mon_1);
        } else {
          monState = "0";
          monImage.setImageResource(R.drawable.device_schedule_mon);
        }
      }
    });

    tueImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (tueState.equals("0")) {
          tueState = "1";
          tueImage.setImageResource(R.drawable.device_schedule_tue_1);
        } else {
          tueState = "0";
          tueImage.setImageResource(R.drawable.device_schedule_tue);
        }
      }
    });

    wedImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (wedState.equals("0")) {
          wedState = "1";
          wedImage.setImageResource(R.drawable.device_schedule_wed_1);
        } else {
          wedState = "0";
          wedImage.setImageResource(R.drawable.device_schedule_wed);
        }
      }
    });

    thuImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (thuState.equals("0")) {
          thuState = "1";
          thuImage.setImageResource(R.drawable.device_schedule_thu_1);
        } else {
          thuState = "0";
          thuImage.setImageResource(R.drawable.device_schedule_thu);
        }
      }
    });

    friImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (friState.equals("0")) {
          friState = "1";
          friImage.setImageResource(R.drawable.device_schedule_fri_1);
        } else {
          friState = "0";
          friImage.setImageResource(R.drawable.device_schedule_fri);
        }
      }
    });

    satImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (satState.equals("0")) {
          satState = "1";
          satImage.setImageResource(R.drawable.device_schedule_sat_1);
        } else {
          satState = "0";
          satImage.setImageResource(R.drawable.device_schedule_sat);
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The shared toolbar menu is inflated and every item but save is hidden. Save is handled by
    // the listener set in onCreate.
    getMenuInflater().inflate(R.menu.toolbar_menu, menu);
    menu.findItem(R.id.delete).setVisible(false);
    menu.findItem(R.id.done).setVisible(false);
    menu.findItem(R.id.add).setVisible(false);
    menu.findItem(R.id.refresh).setVisible(false);
    menu.findItem(R.id.relay_btn).setVisible(false);
    menu.findItem(R.id.save).setVisible(true);
    return true;
  }
}
