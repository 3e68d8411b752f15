/*
 * Shows stored push messages as a scrolling list and lets the user either open the device a
 * message refers to or delete messages. onCreateView opens a MessageStore and attaches
 * EventAdapter, which takes its row count from that store. On every bind, the adapter reloads all
 * rows into five parallel lists and then fills the row at the requested position. The toolbar
 * delete item flips forwardMode, which switches each row's trailing icon between an open-device
 * arrow and a delete cross, and onResume sets it back to forward mode. The store stays open from
 * onCreateView until onDestroyView.
 */
package com.example.bill_hu.xpower.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import android.widget.TextView;

import com.example.bill_hu.xpower.activity.DeviceDetail;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.utility.ClickGuard;
import com.example.bill_hu.xpower.utility.MessageStore;
import com.powertech.xpower.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsFragment extends android.support.v4.app.Fragment
{
    private RecyclerView recyclerView;
    private MessageStore eventStore;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;


    /**
     * Parallel lists with one entry per stored row, in cursor order, so index pos in each list
     * refers to the same message. They are cleared and refilled on every bind.
     */
    List<Long> ids = new ArrayList<>();
    List<String> messages = new ArrayList<String>();
    List<String> dates = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    List<String> uuids = new ArrayList<String>();
    /**
     * When true, rows show the forward arrow and taps can open a device. When false, each row's
     * trailing icon becomes a delete button.
     */
    boolean forwardMode = true;



    public EventsFragment()
    {
        // Required empty public constructor
    }

    public static EventsFragment newInstance()
    {
        return new EventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_events, null);
        // The toolbar and drawer are looked up in the host activity rather than in this fragment's
        // layout, so the activity must contain views with these ids.
        toolbar = getActivity().findViewById(R.id.toolbar);
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        recyclerView = view.findViewById(R.id.event_rcv);

        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.events);
        toolbar.setNavigationIcon(R.drawable.btn_top_menu);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle( getActivity(), drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Set Storage Utility
        eventStore = new MessageStore(getContext(), "FCM", "Message");
        // The adapter reads the count and rows from this store, so the store must be open before
        // the adapter is attached below.
        eventStore.open();

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws position 0 at the bottom, and stack-from-end starts the list at
        // that end. As a result, the last cursor row appears at the top; with three rows, row 2 is
        // on top and row 0 at the bottom.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new EventAdapter());

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the delete item is acted on, but every click returns true and so is
                // consumed here.
                if (item.getItemId() == R.id.delete) {


                    if (forwardMode) {
                        forwardMode = false;
                    } else {
                        forwardMode = true;
                    }


                    // Rebinds every visible row so each index icon switches between arrow and
                    // cross.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                return true;
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.toolbar_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
        // Of the shared toolbar menu, only the delete item stays visible on this screen.
        menu.findItem(R.id.done).setVisible(false);

        menu.findItem(R.id.delete).setVisible(true);

        menu.findItem(R.id.add).setVisible(false);

        menu.findItem(R.id.refresh).setVisible(false);

        menu.findItem(R.id.relay_btn).setVisible(false);

        menu.findItem(R.id.save).setVisible(false);
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // Set all events' index as a forward but not cancel.
        forwardMode = true;


        // Rebinds so that rows last drawn in delete mode go back to arrows when the user returns
        // to this screen.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the store opened in onCreateView, giving one close for each view creation.
        eventStore.close();
    }

    private class EventHolder extends RecyclerView.ViewHolder{
        private ImageView typeIcon;
        private TextView messageText;
        private TextView timeText;
        private ImageView indexIcon;
        public EventHolder(View itemView)
        {
            super(itemView);

            typeIcon = itemView.findViewById(R.id.event_type_im);
            messageText = itemView.findViewById(R.id.event_msg_tx);
            timeText = itemView.findViewById(R.id.event_time_tx);
            indexIcon = itemView.findViewById(R.id.event_index_im);

        }

    }
    private class EventAdapter extends RecyclerView.Adapter{
        @Override
        public int getItemCount()
        {
            // bindHolder indexes the lists filled from queryAll by pos, so this count must not
            // exceed the number of rows queryAll returns.
            return eventStore.getCount();
        }

        public EventHolder createHolder(ViewGroup parent, int type)
        {
            // The view is inflated against the parent for layout params but not attached, because
            // RecyclerView attaches it itself.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cardview_events, parent, false);
            return new EventHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
        {
            bindHolder((EventHolder) holder, pos);
        }

        public void bindHolder(EventHolder holder, int pos)
        {
            // The lists are emptied first so that rows from an earlier bind are not appended
            // twice.
            ids.clear();
            messages.clear();
            dates.clear();
            values.clear();
            uuids.clear();


            // Retrieve data from store
            Cursor cursor = eventStore.queryAll();
            // Each row is copied by column name, so list positions follow the cursor's row order.
            for (int i = 0; i  <  cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
                messages.add(cursor.getString(cursor.getColumnIndex("_MSG")));
                dates.add(cursor.getString(cursor.getColumnIndex("_TIME")));
                values.add(cursor.getString(cursor.getColumnIndex("_VALUE")));
                uuids.add(cursor.getString(cursor.getColumnIndex("_UUID")));
            }
            // The cursor is closed once the rows are copied; the click listeners below read only
            // from the lists.
            cursor.close();
            Log.d("EventsFragment",ids+"");


            // Change UNIX timestamp to hour and minutes
            long time = Long.parseLong(dates.get(pos));
            // The pattern gives 24-hour time followed by month-day-year, formatted in the device's
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm, MM-dd-yyyy");
            Date date = new Date(time*1000);
            String formattedDate = format.format(date);

            holder.messageText.setText(messages.get(pos));
            holder.timeText.setText(formattedDate);


            // The value codes are grouped into three icons. Any other code matches no case, so the
            // recycled holder keeps the icon from its previous bind.
            switch(values.get(pos)){
                case "0" :
                case "1":
                case "98":
                case "99":
                case "513":
                case "514":
                case "515":
                case "516":
                case "517":
                case "518":
                case "519":
                case "520":
                case "521":
                case "522":
                case "523":
                case "524":

                    holder.typeIcon.setImageResource(R.drawable.events_notices);
                    break;
                case "769":
                case "770":
                    holder.typeIcon.setImageResource(R.drawable.events_reminders);
                    break;
                case "257":
                case "258":
                case "259":
                case "260":
                case "261":
                case "262":
                case "263":
                case "264":
                case "265":
                case "266":
                case "267":

                    holder.typeIcon.setImageResource(R.drawable.events_alarms);
                    break;


            }

            // In forward mode, the arrow shows only when DeviceManager returns a MAC for the row's
            // UUID. INVISIBLE keeps the icon's space, so the row layout does not shift.
            if (forwardMode) {

                holder.indexIcon.setImageResource(R.drawable.btn_tutorial_arrow_forwrd);
                String mac = DeviceManager.getInstance(getContext()).getMac(uuids.get(pos));

                if (mac == null) {
                    holder.indexIcon.setVisibility(View.INVISIBLE);

                } else {
                    holder.indexIcon.setVisibility(View.VISIBLE);
                }


            } else {

                // In delete mode, the cross is shown on every row, whether or not the device is
                // known.
                holder.indexIcon.setVisibility(View.VISIBLE);
                holder.indexIcon.setImageResource(R.drawable.ic_clear_black_24dp);

            }

            // Each bind replaces the previous listener, and the new one captures this bind's pos.
            holder.indexIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!forwardMode) {
                        // Deletes by the row's store id, then refreshes so the count and all
                        // positions are read again from the store.
                        eventStore.delete(ids.get(pos));
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Repeated taps that ClickGuard reports as too fast are ignored.
                    if (ClickGuard.isFastDoubleClick()) return;

                    // Check if the user has this device or not, if not, skip intent
                    String mac = DeviceManager.getInstance(getContext()).getMac(uuids.get(pos));

                    if (mac == null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), DeviceDetail.class);
                    // The row's UUID is passed to DeviceDetail under the key "dsn".
                    intent.putExtra("dsn", uuids.get(pos));
                    startActivity(intent);
                    // The slide transition is set right after startActivity so that it applies to
                    // this launch.
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);

                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            // There is a single view type, so the type argument is only passed through.
            return createHolder(parent, type);
        }
    }
}
