/*
 * Shows the schedules of one device, whose serial number arrives in the fragment arguments, as a
 * swipeable card list. The schedule data lives in the shared ScheduleManager; the adapter takes
 * its row count from the scheduleCount field, which is copied from the manager after each
 * successful fetch and on resume, and lowered by one on each swipe. Loading starts when the
 * fragment becomes visible to the user or on pull-to-refresh, and the manager is cleared when it
 * is hidden. A swipe uploads with a reload afterwards; flipping a card's switch uploads without
 * one.
 */
package com.example.bill_hu.xpower.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.activity.AddScheduleActivity;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.ScheduleManager;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.utility.ClickGuard;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.example.bill_hu.xpower.utility.DensityUtils;
import com.powertech.xpower.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This fragment displays device schedules.
 */
public class DeviceScheduleFragment extends android.support.v4.app.Fragment {
    /**
     * Every field below is set in onCreateView, so the other methods expect the view to have been
     * created first.
     */
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private ScheduleManager scheduleManager;
    /**
     * Serial number read from the "dsn" argument; every request to the manager and every intent to
     * AddScheduleActivity carries it.
     */
    String deviceSn;
    /**
     * Number of rows the adapter reports; it is the fragment's own copy and only follows the
     * manager where it is explicitly re-read.
     */
    int scheduleCount;

    /**
     * Stores the serial under the same "dsn" key that onCreateView reads back.
     */
    public static DeviceScheduleFragment newInstance(String dsn) {
        DeviceScheduleFragment frag = new DeviceScheduleFragment();
        Bundle args = new Bundle();
        args.putString("dsn", dsn);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Shows the refresh spinner and hides the add item while the request runs, so no new schedule
     * can be started against a list that is being replaced.
     */
    private void loadSchedules() {
        swipeRefresh.setRefreshing(true);
        toolbar.getMenu().findItem(R.id.add).setVisible(false);
        scheduleManager.fetchSchedules(deviceSn, new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                swipeRefresh.setRefreshing(false);
                toolbar.getMenu().findItem(R.id.add).setVisible(true);
                scheduleCount = scheduleManager.getScheduleCount();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager places the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_device_schedule, null);
        scheduleManager = ScheduleManager.getInstance(getContext());
        deviceSn = getArguments().getString("dsn");

        // Toolbar
        toolbar = getActivity().findViewById(R.id.toolbar);
        // Both views come from the fragment layout, while the toolbar above is looked up in the
        // hosting activity's layout.
        swipeRefresh = rootView.findViewById(R.id.schedule_swipe_refresh);
        recyclerView = rootView.findViewById(R.id.schedule_rcv);

        // Necessary to display the fragment options menu
        setHasOptionsMenu(true);

        // Hand the toolbar to the activity
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A single adapter instance is kept for the fragment's life; later code reaches it through
        // recyclerView.getAdapter().
        recyclerView.setAdapter(new ScheduleAdapter());

        // Pull-to-refresh runs the same fetch as becoming visible.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedules();
            }
        });

        // Swipe to delete schedule
        android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback callback = new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, android.support.v7.widget.helper.ItemTouchHelper.LEFT | android.support.v7.widget.helper.ItemTouchHelper.RIGHT) {

            // Drag flags are 0, so only left and right swipes are enabled and any move request is
            // refused.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                scheduleCount --;
                int position = viewHolder.getAdapterPosition();
                recyclerView.getAdapter().notifyItemRemoved(position);
                deleteSchedule(position, true);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipes get the custom background; idle and other states use the default
                // drawing from the superclass.
                if (actionState == android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Bitmap icon;
                    Paint p = new Paint();
                    // A positive dX is a right swipe, so the coloured strip grows from the item's
                    // left edge toward the finger.
                    if (dX > 0) {
                        icon = BitmapFactory.decodeResource(DeviceScheduleFragment.this.getContext().getResources(), R.drawable.menu_delete_icon_resize);
                        p.setColor(DeviceScheduleFragment.this.getResources().getColor(R.color.notify_warning));

                        // Draw Rect from the item's left side to the displacement dX
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);

                        // Set the image icon for Right swipe
                        c.drawBitmap(icon, (float) itemView.getLeft() + DensityUtils.dpToPx(DeviceScheduleFragment.this.getContext(), 16) , (float) itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2, p);
                    } else {
                        // A negative dX is a left swipe: with right edge 1080 and dX -200 the
                        // strip spans x 880 to 1080.
                        icon = BitmapFactory.decodeResource(DeviceScheduleFragment.this.getContext().getResources(), R.drawable.menu_delete_icon_resize);
                        p.setColor(DeviceScheduleFragment.this.getResources().getColor(R.color.notify_warning));

                        // Draw Rect with varying right side, equal to displacement dX
                        c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);

                        // Set the image icon for Left swipe
                        c.drawBitmap(icon, (float) itemView.getRight() - DensityUtils.dpToPx(DeviceScheduleFragment.this.getContext(), 16) - icon.getWidth(), (float) itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2, p);
                    }
                    // The superclass is not called in the swipe branch, so the item must be
                    // shifted here or it would stay in place while the strip is drawn.
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        // The helper only acts once attached to the list.
        android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    /**
     * Shared by swipe-to-delete (refresh true) and the on/off switch (refresh false); the manager
     * receives the position and the flag, and only a refreshing call hides the add item and
     * fetches the list again afterwards.
     */
    public void deleteSchedule(final int position, final boolean refresh) {
        if (refresh)
            toolbar.getMenu().findItem(R.id.add).setVisible(false);
        scheduleManager.uploadSchedule(deviceSn, position, refresh, new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                if (refresh)
                    loadSchedules();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toolbar menu is shared, so every item is hidden here; the add item is shown again
        // only by a successful fetch.
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Hide menu buttons
        menu.findItem(R.id.done).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.relay_btn).setVisible(false);
        menu.findItem(R.id.save).setVisible(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            if (isVisibleToUser) {
                // Becoming visible sets the title, loads the list and installs the toolbar
                // listeners each time.
                toolbar.setTitle(R.string.schedule);
                loadSchedules();

                // Back button
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });

                // Menu
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.add) {
                            // Repeated taps within ClickGuard's interval are consumed without
                            // opening a second screen.
                            if (ClickGuard.isFastDoubleClick()) {
                                return true;
                            }

                            // At most 10 schedules are allowed; at the limit the tap is consumed
                            // and nothing opens.
                            if (scheduleCount >= 10) return true;

                            // The manager is told to add before the screen opens, and the position
                            // passed is the current count, the index just past the existing
                            // entries: with 3 schedules the new one is edited at position 3.
                            scheduleManager.addSchedule();
                            Intent intent = new Intent(getActivity(), AddScheduleActivity.class);
                            intent.putExtra("title", DeviceScheduleFragment.this.getString(R.string.add_schedule));
                            intent.putExtra("dsn", deviceSn);
                            intent.putExtra("position", scheduleCount);
                            DeviceScheduleFragment.this.startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                        }
                        // Every menu item click is reported as handled, including ones this
                        // listener ignores.
                        return true;
                    }
                });
            } else {
                // Leaving the page drops the manager's schedules, so the next visit fetches them
                // again.
                scheduleManager.clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the schedule count before refreshing the list
        scheduleCount = scheduleManager.getScheduleCount();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Builds one card per schedule index, reading all values from the manager by position.
     */
    public class ScheduleAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Uses the fragment's field, so rows change only when scheduleCount is updated and the
            // adapter is notified.
            return scheduleCount;
        }

        public ScheduleViewHolder inflateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) DeviceScheduleFragment.this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the RecyclerView adds the card itself.
            final View cardView = inflater.inflate(R.layout.cardview_schedule, parent, false);
            return new ScheduleViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ScheduleViewHolder.
            bindViewHolder((ScheduleViewHolder) holder, position);
        }

        public void bindViewHolder(final ScheduleViewHolder holder, final int position) {
            // On/Off icon for relay
            if (scheduleManager.getRelayAction(position).equals("0")) {
                holder.relayIcon.setImageResource(R.drawable.btn_device_off);
            } else if (scheduleManager.getRelayAction(position).equals("1")) {
                holder.relayIcon.setImageResource(R.drawable.btn_device_on_press2);
            }

            // Time display mode: 1 shows the stored time as is, 0 converts it to 12-hour form
            if (CredentialStore.getInstance(DeviceScheduleFragment.this.getContext()).getTimeFormat() == 1) {
                // Format 1 shows the stored time unchanged and hides the AM/PM label.
                holder.tsText.setVisibility(View.GONE);
                holder.timeText.setText(scheduleManager.getTime(position));
            } else if (CredentialStore.getInstance(DeviceScheduleFragment.this.getContext()).getTimeFormat() == 0) {
                holder.tsText.setVisibility(View.VISIBLE);
                String time = scheduleManager.getTime(position);
                try {
                    // Format 0 parses the stored 24-hour time and reprints it as 12-hour: "18:30"
                    // becomes "06:30", with AM/PM taken from the manager; if parsing fails the
                    // time text is not set.
                    SimpleDateFormat inputParser = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat outputParser = new SimpleDateFormat("hh:mm");
                    Date time24 = inputParser.parse(time);
                    holder.timeText.setText(outputParser.format(time24));

                    holder.tsText.setText(scheduleManager.getMeridiem(position));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Repeat text including every day, weekdays, weekend or user-defined selection
            holder.repeatText.setText("");
            // Each set flag adds its 1-based position in the weekdays string as a weight: Sat 1,
            // Fri 2, Thu 3, Wed 4, Tue 5, Mon 6, Sun 7. All seven give 28, Mon to Fri give 20 with
            // five weekdays, Sat and Sun give 8 with two weekend days. The string must be at least
            // 7 characters long, or substring throws.
            int totalWeekday = 0;
            int weekdayCount = 0;
            int weekendCount = 0;
            if (scheduleManager.getWeekdays(position).substring(0,1).equals("1")) {
                // Day names are appended with a leading space in string order, so Sat and Mon give
                // " Sat Mon" when no summary below applies.
                holder.repeatText.setText(holder.repeatText.getText()+" Sat");
                totalWeekday ++;
                weekendCount ++;
            }
            if (scheduleManager.getWeekdays(position).substring(1,2).equals("1")) {
                totalWeekday += 2;
                holder.repeatText.setText(holder.repeatText.getText()+" Fri");
                weekdayCount ++;
            }
            if (scheduleManager.getWeekdays(position).substring(2, 3).equals("1")) {
                totalWeekday += 3;
                holder.repeatText.setText(holder.repeatText.getText()+" Thu");
                weekdayCount ++;
            }
            if (scheduleManager.getWeekdays(position).substring(3, 4).equals("1")) {
                totalWeekday += 4;
                holder.repeatText.setText(holder.repeatText.getText()+" Wed");
                weekdayCount ++;
            }
            if (scheduleManager.getWeekdays(position).substring(4, 5).equals("1")) {
                totalWeekday += 5;
                holder.repeatText.setText(holder.repeatText.getText()+" Tue");
                weekdayCount ++;
            }
            if (scheduleManager.getWeekdays(position).substring(5, 6).equals("1")) {
                totalWeekday += 6;
                holder.repeatText.setText(holder.repeatText.getText()+" Mon");
                weekdayCount ++;
            }
            if (scheduleManager.getWeekdays(position).substring(6, 7).equals("1")) {
                totalWeekday += 7;
                holder.repeatText.setText(holder.repeatText.getText()+" Sun");
                weekendCount ++;
            }

            // A summary label replaces the day list only for these three exact selections; any
            // other mix keeps the appended abbreviations.
            if (totalWeekday == 28) {
                holder.repeatText.setText("Every Day");
            } else if (totalWeekday == 20 && weekendCount == 0 && weekdayCount == 5) {
                holder.repeatText.setText("Weekdays");
            } else if (totalWeekday == 8 && weekendCount == 2 && weekdayCount == 0) {
                holder.repeatText.setText("Weekends");
            }

            Log.d("DeviceScheduleFragment", scheduleManager.getWeekdays(position)+"       "+totalWeekday+"    "+weekdayCount+"     "+weekendCount);

            // Card alpha level corresponding to ON/OFF Switch
            if (scheduleManager.getState(position).equals("0")) {
                // State "0" is shown as enabled, with the switch on and the card fully opaque; "1"
                // is shown as disabled, with the switch off and the card at half opacity.
                holder.containerLayout.setAlpha(1f);
                holder.relaySwitch.setChecked(true);
            } else if (scheduleManager.getState(position).equals("1")) {
                holder.containerLayout.setAlpha(0.5f);
                holder.relaySwitch.setChecked(false);
            }

            /** Edit schedule starts Add Schedule activity */
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops a quick second tap from opening the edit screen twice.
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    // Editing opens the same activity as adding, with the edit title and this
                    // card's bound position as the schedule index.
                    Intent intent = new Intent(DeviceScheduleFragment.this.getActivity(), AddScheduleActivity.class);
                    intent.putExtra("title", DeviceScheduleFragment.this.getString(R.string.edit_schedule));
                    intent.putExtra("dsn", deviceSn);
                    intent.putExtra("position", position);
                    DeviceScheduleFragment.this.startActivity(intent);
                    DeviceScheduleFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                }
            });
            /** Turn ON or OFF schedule */
            holder.relaySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Switch has already toggled by the time onClick runs, so isChecked is the
                    // new state the user chose.
                    if (holder.relaySwitch.isChecked()) {
                        // ON
                        holder.containerLayout.setAlpha(1f);
                        // "0" marks the schedule active, matching how the card state is read
                        // during binding.
                        scheduleManager.setActiveState(position, "0");
                    } else {
                        // OFF
                        holder.containerLayout.setAlpha(0.5f);
                        scheduleManager.setActiveState(position, "1");
                    }
                    // Uploads the changed state without hiding the add item or reloading, since
                    // the card has already been updated here.
                    deleteSchedule(position, false);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every card uses the same layout, so the view type is not used.
            return inflateViewHolder(parent, viewType);
        }
    }

    /**
     * Looks up the card's child views once by ID so binding does not search the layout again.
     */
    private class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout containerLayout;
        private ImageView relayIcon;
        private TextView timeText;
        private TextView tsText;
        private TextView repeatText;
        private Switch relaySwitch;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            containerLayout = itemView.findViewById(R.id.sch_view);
            relayIcon = itemView.findViewById(R.id.sch_relay_im);
            timeText = itemView.findViewById(R.id.sch_time);
            tsText = itemView.findViewById(R.id.ts);
            repeatText = itemView.findViewById(R.id.sch_repeat);
            relaySwitch = itemView.findViewById(R.id.sch_sw);
        }
    }
}
