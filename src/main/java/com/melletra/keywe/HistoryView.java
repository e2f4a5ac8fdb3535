/*
 * Shows the call history as an expandable list in which consecutive records for the same address
 * form one group, and lets the user open a record, call an address or clear the log. Each reload
 * goes through populateRecentList, which cancels any running CallLogQueryTask and starts a new
 * one. The task clears the shared HistoryAdapter on the UI thread, reads records from
 * CallRecordData in the background, adds contact names, and publishes the records one at a time
 * into the adapter. Changes to the call records or to contacts trigger the same reload through two
 * observers. Menu actions that switch the missed-only filter or clear the log reload the same way.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;

public class HistoryView extends Activity {
    /**
     * Menu item ids, offset from Menu.FIRST so they stay distinct, created in onCreateOptionsMenu
     * and matched in onOptionsItemSelected.
     */
    private static final int MENU_LOG_CLEAR   = Menu.FIRST+0;
    private static final int MENU_SHOW_MISSED = Menu.FIRST+1;
    
    /**
     * One load of the list: onPreExecute and onProgressUpdate run on the UI thread around
     * doInBackground, so the adapter is only changed from the UI thread while the contact lookups
     * run off it.
     */
    private class CallLogQueryTask extends AsyncTask<Void, HistoryRecord, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            getRecentList();
            return null;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs only if the task was not cancelled, so a superseded run never sets the empty
            // label; zero groups after all updates means no record had an address or the log is
            // empty.
            if (mAdapter.getGroupCount() == 0) {
                mNoHistoryText.setVisibility(View.VISIBLE);
            }
            else {
                mNoHistoryText.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
            // Scrolls back to the first group after each completed reload.
            ExpandableListView exList = (ExpandableListView) findViewById(R.id.expandable_listview);
            exList.setSelection(0);
        }

        @Override
        protected void onPreExecute() {
            // Empties the adapter before any record of this run arrives, so rows from the previous
            // run are not mixed with the new ones.
            mAdapter.clear();
        }

        @Override
        protected void onProgressUpdate(HistoryRecord... values) {
            if (!isCancelled()) {
                // getRecentList publishes exactly one record per call, so only the first element
                // is read.
                mAdapter.addItem(values[0]);
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Records with a null address are skipped and never published. The per-run cache means
         * each distinct address hits the contacts provider at most once. For example, five records
         * from the same address cost one query, and the other four copy the cached name and key.
         */
        private void getRecentList() {
            Queue<HistoryRecord> queue = mCallRecordData.getHistory(mShowMissed);
            if (queue != null) {
                Iterator<HistoryRecord> it = queue.iterator();
                // Caches contact name and lookup key per address
                HashMap<String,String[]> resolveCache = new HashMap<String,String[]>();
                HistoryRecord rec = null;
                
                while (it.hasNext()) {
                    rec = it.next();
                    
                    if (rec.address != null) {
                        if (!resolveCache.containsKey(rec.address)) {
                            // Only the first matching contact row is used; if the cursor is null
                            // or empty, the record's name and key are left as they were.
                            Cursor cur = ContactUtil.getContactFromSipAddress(
                                             getContentResolver(),
                                             rec.address);
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    rec.name = cur.getString(cur.getColumnIndex(
                                                                 ContactsContract.Contacts.DISPLAY_NAME));
                                    rec.contactKey = cur.getString(cur.getColumnIndex(
                                    		ContactsContract.Contacts.LOOKUP_KEY));
                                }
                                cur.close();
                            }                            
                            // Stored even when no contact was found, so an unknown address keeps
                            // its unresolved values and containsKey stops it being queried again
                            // for later records.
                            resolveCache.put(rec.address, new String[] {rec.name,rec.contactKey});
                        }
                        else {
                            String[] resolved = resolveCache.get(rec.address);
                            rec.name = resolved[0];
                            rec.contactKey = resolved[1];
                        }
                        // AsyncTask drops progress updates after cancel, and onProgressUpdate
                        // skips those already queued, so a superseded task stops adding rows to
                        // the cleared adapter.
                        publishProgress(rec);
                    } 
                }
                // Both collections are emptied once every record has been published; the adapter
                // keeps its own references to the records.
                resolveCache.clear();
                queue.clear();
            }
        }
    }
    
    /**
     * Reloads the history when anything under the contacts URI changes, so renamed, added or
     * removed contacts show up in the rows.
     */
    private class ContactObserver extends ContentObserver {
        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            ((Activity)mContext).runOnUiThread(new Runnable() { 
                @Override
                public void run() {
                    populateRecentList();
                }
            });
        }
    }
    
    /**
     * Holds the groups built by addItem: each inner list is non-empty, and its first record
     * supplies the group row. The adapter is also the click listener for groups that can expand.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;
        
        private ArrayList<ArrayList<HistoryRecord>> mRecents;
        
        public HistoryAdapter() {
            super();

            mRecents = new ArrayList<ArrayList<HistoryRecord>>();
            
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void clear() {
            mRecents.clear();
            notifyDataSetChanged();
        }

        // Consecutive records with the same address share a group
        public void addItem(HistoryRecord rec) {
            // The first record always opens a new group, so no group is ever empty.
            if (mRecents.size()==0) {
                ArrayList<HistoryRecord> group = new ArrayList<HistoryRecord>();
                group.add(rec);
                mRecents.add(group);
            }
            else {
                ArrayList<HistoryRecord> group = mRecents.get(mRecents.size()-1);
                // Only the last group is compared, so addresses A, A, B, A give the groups [A, A],
                // [B], [A]. The address is non-null because getRecentList publishes only records
                // that have one.
                if (rec.address.equals(group.get(0).address)) {
                    group.add(rec);
                }
                else {
                    group = new ArrayList<HistoryRecord>();
                    group.add(rec);
                    mRecents.add(group);
                }
            }
        }
        
        /**
         * Builds both group and child rows from the same layout, so a recycled view of either kind
         * carries a ViewHolder in its tag. count is the group size, and isExpanded picks the
         * expander icon.
         */
        public View getGenericView(View convertView, boolean isGroupRow, final HistoryRecord rec, int count, boolean isExpanded) {
            Bitmap icon = null;
            class ViewHolder {
                TextView callNameOrAddress;
                TextView callAddress;
                TextView callTime;
                ImageView callTypeImage;
                ImageButton callButton;
                TextView numRecordsText;
            }

            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.recent_view_group_entry, null);

                holder = new ViewHolder();
                holder.callNameOrAddress = (TextView) convertView.findViewById(R.id.callNameOrAddress);
                holder.callAddress = (TextView) convertView.findViewById(R.id.callAddress);
                holder.callTime = (TextView) convertView.findViewById(R.id.callTime);
                holder.callTypeImage = (ImageView) convertView.findViewById(R.id.callTypeImage);
                holder.callButton = (ImageButton)convertView.findViewById(R.id.recentCallButton);
                holder.numRecordsText = (TextView)convertView.findViewById(R.id.recordsInGroup);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Picks the icon from the call type; a type that matches no case leaves icon null,
            // which clears the image.
            switch(rec.type) {
            case CallRecordData.CALL_TYPE_INCOMING:
                icon = mIconIncoming;
                break;
            case CallRecordData.CALL_TYPE_OUTGOING:
                icon = mIconOutgoing;
                break;
            case CallRecordData.CALL_TYPE_MISSED:
                icon = mIconMissed;
                break;
            }
            
            // Append the number of records attached to the group entry 
            if (isGroupRow) {
                // Only a group row with more than one record shows a count and an expander icon in
                // place of the call-type icon. For example, three records give "(3)"; a
                // single-record group keeps its call-type icon.
                if (1 < count) {
                    holder.numRecordsText.setText("("+count+")");
                    
                    // Show records in group expanded
                    if (isExpanded) {
                        icon = mIconExpanderMax;
                    }
                    // Show records in group collapsed
                    else {
                        icon = mIconExpanderMin;
                    }
                }
                else {
                    // Cleared explicitly, because a recycled view may still show the count of
                    // another group.
                    holder.numRecordsText.setText(null);
                }
            }
            else {
                holder.numRecordsText.setText(null);
            }
            
            holder.callTypeImage.setImageBitmap(icon);
            
            // With no resolved name, the address takes the main line and the second line is
            // blanked so recycled text does not remain.
            if (rec.name == null) {
                holder.callNameOrAddress.setText(rec.address);
                holder.callAddress.setText("");
            } else {
                holder.callNameOrAddress.setText(rec.name);
                holder.callAddress.setText(rec.address);
            }
            holder.callNameOrAddress.setTextColor(Color.WHITE);
            holder.callTime.setText("  " + Utils.getTimeString(mContext, rec.startTime));
            holder.callButton.setImageBitmap(mIconCall);
            
            // The tag is reset on every bind, so a recycled button always calls the address of the
            // row it currently shows; setCallAddress hands that address to the parent tab.
            holder.callButton.setTag(rec.address);
            holder.callButton.setPadding(5, 5, 5, 5);

            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String address = (String) v.getTag();
                    setCallAddress(address);
                }
            });
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Handles clicks on expandable group rows; getGroupView set each row's id to its group
            // position, so the id is the group index to toggle.
            ExpandableListView exList = (ExpandableListView) v.getParent();
            if (exList.isGroupExpanded(v.getId())) {
                exList.collapseGroup(v.getId());
            }
            else {
                exList.expandGroup(v.getId());
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mRecents.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition; 
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            final HistoryRecord rec = mRecents.get(groupPosition).get(childPosition);
            // Child rows pass count 0 and isExpanded false, so they always show the call-type icon
            // and no count; a click opens that record's detail.
            View childView = getGenericView(convertView, false, rec, 0, false);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewCallRecord(rec);
                }
            });
            
            return childView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int size = mRecents.get(groupPosition).size();
            // A single-record group reports no children, so it cannot expand. A group of 3 reports
            // 3 children, the first being the same record shown in the group row.
            return 1 == size ? 0 : size;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mRecents.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mRecents.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The group row always shows the first record added to the group.
            final HistoryRecord rec = mRecents.get(groupPosition).get(0);
            int size = mRecents.get(groupPosition).size();
            View groupView = getGenericView(convertView, true, rec, size, isExpanded);
            // The id carries the group position that onClick reads back.
            groupView.setId(groupPosition);

            // Groups with children toggle on click through this adapter; single-record groups open
            // their record directly.
            if (0 < getChildrenCount(groupPosition)) {
                groupView.setOnClickListener(this);
            }
            else {
                groupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewCallRecord(rec);
                    }
                });
            }
            
            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Packs the record's fields into extras under fixed keys and starts the activity
         * registered for the action string.
         */
        private void viewCallRecord(HistoryRecord rec) {
            Intent i = new Intent("com.melletra.keywe.CallRecordView");

            Bundle callInfo = new Bundle();
            callInfo.putString("callAddress", rec.address);
            callInfo.putString("callName", rec.name);
            callInfo.putLong("callDuration", rec.duration);
            callInfo.putInt("callType", rec.type);
            callInfo.putLong("callTime", rec.startTime);
            callInfo.putString("contactKey", rec.contactKey);
            
            i.putExtras(callInfo);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Decoded once in onCreate and shared by every row the adapter binds.
     */
    private Bitmap mIconIncoming;
    private Bitmap mIconOutgoing;
    private Bitmap mIconMissed;
    private Bitmap mIconExpanderMax;
    private Bitmap mIconExpanderMin;
    private Bitmap mIconCall;

    private TextView mNoHistoryText;
    
    /**
     * The load in progress or last started, which the next populateRecentList cancels.
     */
    private CallLogQueryTask mCallLogQuery;
    /**
     * Passed to getHistory on each reload; false lists all calls, and the menu toggles it.
     */
    private boolean mShowMissed;
    
    /**
     * This activity, used by observers and rows that need an Activity or Context from inner
     * classes.
     */
    private Context                 mContext;
    
    private HistoryAdapter         mAdapter;
    private CallRecordData          mCallRecordData;
    private MyContentObserver       mObserver;
    private ContactObserver         mContactObserver;
    
    ServiceMessenger mServiceMessenger;
    
    /**
     * Works only while this activity is hosted by a MainTabView; any other parent makes the cast
     * fail.
     */
    private void setCallAddress(String address) {
        ((MainTabView)getParent()).setMainViewAddress(address);
    }
    
    /**
     * The adapter is attached before populateRecentList because the task's callbacks use mAdapter.
     * The observers are registered after the first load is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent_view);
        
        mContext = this;
        mCallRecordData = CallRecordData.getInstance(this);

        mNoHistoryText = (TextView)findViewById(R.id.noHistory);
        mNoHistoryText.setVisibility(View.GONE);
        
        mIconIncoming = BitmapFactory.decodeResource(getResources(),
                            R.drawable.sym_call_incoming);
        mIconOutgoing = BitmapFactory.decodeResource(getResources(),
                            R.drawable.sym_call_outgoing);
        mIconMissed = BitmapFactory.decodeResource(getResources(),
                            R.drawable.sym_call_missed);
        mIconExpanderMax = BitmapFactory.decodeResource(getResources(),
                R.drawable.expander_ic_maximized);
        mIconExpanderMin = BitmapFactory.decodeResource(getResources(),
                R.drawable.expander_ic_minimized);        
        mIconCall = BitmapFactory.decodeResource(getResources(),
                        R.drawable.sym_action_call);

        mShowMissed = false;        // default: show all calls
        
        ExpandableListView listview = (ExpandableListView) this.findViewById(R.id.expandable_listview);
        listview.setGroupIndicator(getResources().getDrawable(R.xml.expandlist_state));
        
        mServiceMessenger = ServiceMessenger.getInstance(this);
        
        mAdapter = new HistoryAdapter();
        listview.setAdapter(mAdapter);

        populateRecentList();
        
        mObserver = new MyContentObserver();
        mCallRecordData.registerObserver(mObserver);

        Handler handler = new Handler();
        mContactObserver = new ContactObserver(handler);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        
        ImageButton menuButton = (ImageButton)findViewById(R.id.recentMenu);
        menuButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((Activity)mContext).openOptionsMenu();
                    }
                    
                });
    }
    
    @Override
    public void onResume() {
        // Tells the service to reset its missed-call state each time the history comes to the
        // front.
        mServiceMessenger.msgToService(ServiceMessenger.TYPE_RESET_MISSED_CALL, null);
        super.onResume();
    }
    
    /**
     * Unregistering both observers stops reloads from being posted to a destroyed activity; the
     * recycled bitmaps are nulled so they are not reused.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mCallRecordData.unregisterObserver(mObserver);
        getContentResolver().unregisterContentObserver(mContactObserver);
        
        mIconIncoming.recycle();
        mIconIncoming = null;
        mIconOutgoing.recycle();
        mIconOutgoing = null;
        mIconMissed.recycle();
        mIconMissed = null;
        mIconExpanderMin.recycle();
        mIconExpanderMin = null;
        mIconExpanderMax.recycle();
        mIconExpanderMax = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items share group and order 0; their ids are the two MENU constants handled in
        // onOptionsItemSelected.
        menu.add(0, MENU_LOG_CLEAR, 0, getString(R.string.menuClear)).setIcon(
                R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, MENU_SHOW_MISSED, 0, getString(R.string.menuShowMissed)).setIcon(
                R.drawable.ic_menu_friendslist);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case MENU_SHOW_MISSED:
            // The title names the mode the next tap switches to; for example, after switching to
            // missed-only it offers "show all".
            mShowMissed = !mShowMissed;
            item.setTitle((mShowMissed) ? getString(R.string.menuShowAll) : getString(R.string.menuShowMissed));
            populateRecentList();
            break;
            
        case MENU_LOG_CLEAR:    
            // The log is deleted only on the positive button, followed by a reload; the negative
            // button only dismisses the dialog.
            AlertDialog dlog = new AlertDialog.Builder(this).create();
            dlog.setIcon(R.drawable.ic_dialog_alert);
            dlog.setTitle(getString(R.string.alertClearTitle));
            dlog.setMessage(getString(R.string.alertClear));
            dlog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.buttonOK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            mCallRecordData.deleteAllRecords();
                            populateRecentList();
                        }
                    });
            dlog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.buttonCancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
            dlog.show();
        }
        
        return true;
    }

    /**
     * Reloads when CallRecordData reports a change. It is built without a Handler, so onChange
     * runs on the notifying thread and the reload is posted to the UI thread.
     */
    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
                
            ((Activity)mContext).runOnUiThread(new Runnable() { 
                @Override
                public void run() {
                    populateRecentList();
                }
            });
        }
    }

    /**
     * cancel(false) does not interrupt the running query; it marks the old task cancelled so its
     * queued progress is ignored and its onPostExecute is skipped. The new task's onPreExecute
     * then clears the list for the fresh load.
     */
    private void populateRecentList() {
        if (mCallLogQuery != null) {
            mCallLogQuery.cancel(false);
        }
    
        mCallLogQuery = new CallLogQueryTask();
        mCallLogQuery.execute();
    }
}
