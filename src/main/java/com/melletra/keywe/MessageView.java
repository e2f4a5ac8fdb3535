package com.melletra.keywe;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melletra.keywelib.MessageInfo;
import com.melletra.keywelib.UIEventID;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lists one header row per peer. Contact names are cached, unread counts show as badges, ghost
 * mode hides message bodies, and an edit mode lets several threads be deleted at once.
 */
public class MessageView extends ListActivity
{
    // Menu IDs.
    private static final int MENU_DELETE_ALL = Menu.FIRST;

    private Context mContext;
    private MessageHeaderListAdapter mAdapter;
    private MessageData mMessageData;
    private MyContentObserver mObserver;
    private TextView mNoMessagesText;
    private boolean mGhostMode;

    private MessageQueryTask task;
    private Bitmap mDefaultImage;
    private Bitmap mBadgeBkgd;

    private ServiceMessenger mServiceMessenger;

    private boolean isEditing = false;
    private CheckBox mCheckBox;
    private ImageButton mComposeButton;
    private ImageButton mEditButton;
    /**
     * Peer addresses picked in edit mode. bindView reads this list to restore each checkbox, and
     * the list is cleared on entering or leaving edit mode and after a delete.
     */
    private ArrayList<String> checkedMessage = new ArrayList<String>(2);
    private Button mDeleteButton;
    private Button mCancelButton;
    /**
     * Guards task, which onCreate, the content observer, onPostExecute and onDestroy all replace
     * or read.
     */
    private final Object mLock = new Object();

    private class ContactInfo
    {
        String name;
        String lookupkey;
    };
    /**
     * Keyed by peer address. Only peers that matched a contact are stored, so unknown peers are
     * queried again on every bind. Entries last as long as the activity.
     */
    private TreeMap<String, ContactInfo> mContactCache = new TreeMap<String,
            ContactInfo>();

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.messages_view);
        mContext = this;

        // The edit title bar and footer start hidden; the edit button shows them.
        LinearLayout layout = (LinearLayout) findViewById(R.id.deleteTitleBar);
        layout.setVisibility(View.GONE);

        LinearLayout footerFrame = (LinearLayout) findViewById(R.id.footerFrame);
        footerFrame.setVisibility(View.GONE);

        mDeleteButton = (Button) findViewById(R.id.delete);
        mCancelButton = (Button) findViewById(R.id.cancel);
		mCheckBox = (CheckBox) findViewById(R.id.checkBox);
        mComposeButton = (ImageButton) findViewById(R.id.composeMsg);
        mEditButton = (ImageButton) findViewById(R.id.edit);

        mNoMessagesText = (TextView) findViewById(R.id.noMessages);
        mNoMessagesText.setVisibility(View.GONE);

		// check for logo adjustment
		File file = new File(getFilesDir().toString() + "/logo");
		if (file.exists()) {
			// theme background
			ImageView imageView = (ImageView) findViewById(R.id.messageViewBgImage);
			Uri uri = Uri.fromFile(file); // Need URI instead of File for
											// resolver.
			imageView.setImageURI(uri);
			imageView.setAlpha(70);
		}

        mDefaultImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_contact_picture);

        mBadgeBkgd = BitmapFactory.decodeResource(getResources(),
                R.drawable.msg_badge);

        mGhostMode = Settings.getGhostMode(mContext);

        mServiceMessenger = ServiceMessenger.getInstance(this);
        mMessageData = MessageData.getInstance(getBaseContext());
        String[] from =  {
                "peer",
                "text"
        };
        int[] to =  new int[]  {
                R.id.msgNameOrAddress,
                R.id.msgBody
        };
        // The adapter starts with no cursor; MessageQueryTask supplies the first one off the main
        // thread.
        mAdapter = new MessageHeaderListAdapter(getBaseContext(),
                R.layout.messages_view_entry, null, from, to);

        setListAdapter(mAdapter);

        // pass the info for the message to display to the detail view
        MessageListView lv = (MessageListView)getListView();
        lv.setGhostMode(mGhostMode);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                Intent i = new Intent("com.melletra.keywe.MessageDetailView");
                Bundle fromUrlInfo = new Bundle();

                // bindView sets the holder, so fromUrl is the peer of the row that was tapped.
                ViewHolder holder = (ViewHolder)view.getTag();
                fromUrlInfo.putString("fromUrl", holder.fromUrl);
                fromUrlInfo.putString("name", holder.nameText.getText().toString());
                fromUrlInfo.putString("contactKey", holder.contactKey);
                i.putExtras(fromUrlInfo);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                // The badge is cleared in the data and hidden on this row at once, without waiting
                // for a rebind.
                mMessageData.resetBadgeNumber(holder.fromUrl);
                holder.badgeNumber.setVisibility(View.INVISIBLE);
            }
        });

        registerForContextMenu(lv);

        mComposeButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                Intent i = new Intent("com.melletra.keywe.MessageComposeView");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        mEditButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                isEditing = true;

                FrameLayout layout = (FrameLayout) findViewById(R.id.mainTitleBar);
                layout.setVisibility(View.GONE);
                LinearLayout editLayout = (LinearLayout) findViewById(R.id.deleteTitleBar);
                editLayout.setVisibility(View.VISIBLE);

                LinearLayout footerFrame = (LinearLayout) findViewById(R.id.footerFrame);
                footerFrame.setVisibility(View.VISIBLE);
                
                // Selection starts empty each time; the rebind makes every row's checkbox visible
                // and unchecked.
                checkedMessage.clear();
                mAdapter.notifyDataSetChanged();
            }
        });

        mCancelButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                isEditing = false;
                FrameLayout titleLayout = (FrameLayout) findViewById(R.id.mainTitleBar);
                titleLayout.setVisibility(View.VISIBLE);
                LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.deleteTitleBar);
                deleteLayout.setVisibility(View.GONE);
                LinearLayout footerFrame = (LinearLayout) findViewById(R.id.footerFrame);
                footerFrame.setVisibility(View.GONE);
                checkedMessage.clear();
                mAdapter.notifyDataSetChanged();
                mCheckBox.setChecked(false);
            }
        });

        mDeleteButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                isEditing = false;
                FrameLayout titleLayout = (FrameLayout) findViewById(R.id.mainTitleBar);
                titleLayout.setVisibility(View.VISIBLE);
                LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.deleteTitleBar);
                deleteLayout.setVisibility(View.GONE);
                LinearLayout footerFrame = (LinearLayout) findViewById(R.id.footerFrame);
                footerFrame.setVisibility(View.GONE);
                MessageInfo msgInfo;
                // Each selected peer gets its own delete and its own attachment event, with the
                // peer set on the MessageInfo.
                for (String peer:checkedMessage){
                    msgInfo = new MessageInfo();
                    msgInfo.setPeer(peer);
                    mMessageData.deleteMessages(peer);
                    mServiceMessenger.onUIEvent(UIEventID.e_UI_DeleteAttachments, msgInfo);
                }
                checkedMessage.clear();
                mAdapter.notifyDataSetChanged();
                mCheckBox.setChecked(false);
            }
        });


        mCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                //
                // add all the items to the list
                //
				if (mCheckBox.isChecked()) {
                    // start from an empty list so no peer is added twice
                    checkedMessage.clear();
                    // Select-all runs this query on the UI thread and closes the cursor here.
                    // Clearing first means no peer is listed twice.
                    Cursor cursor = mMessageData.getMessageHeaders();
                    while (cursor.moveToNext()) {
                        int fromUrlColumn = cursor.getColumnIndex("peer");
                        String fromUrl = cursor.getString(fromUrlColumn);
                        // add the name to the list of checked message
                        checkedMessage.add(fromUrl);
                    }
                    cursor.close();
				} else {
                    checkedMessage.clear();
				}
				mAdapter.notifyDataSetChanged();
			}
		});

        // The first load runs in the background. The lock is needed because the observer may
        // replace the task at any time.
        synchronized (mLock) {
            task = new MessageQueryTask();
            task.execute();
        }

        mObserver = new MyContentObserver();
        // Registered after the first query has started; every later change starts a fresh query.
        mMessageData.registerObserver(mObserver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Get the name of the thread we long-clicked on so we can delete it later.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Binds a fresh view for the long-pressed position only to read the peer address from its
        // holder.
        View entry = mAdapter.getView(info.position, null, null);
        ViewHolder viewHolder = (ViewHolder) entry.getTag();
        final String peerUrl = viewHolder.fromUrl;

        ContactInfo contactInfo = mContactCache.get(peerUrl);
        if (contactInfo != null && contactInfo.name != null) {
            menu.setHeaderTitle(contactInfo.name);
        } else {
            menu.setHeaderTitle(peerUrl);
        }

        menu.add(getString(R.string.menuDeleteThread)).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        mMessageData.deleteMessages(peerUrl);
                        MessageInfo msgInfo = new MessageInfo();
                        msgInfo.setPeer(peerUrl);
                        mServiceMessenger.onUIEvent(UIEventID.e_UI_DeleteAttachments, msgInfo);
                        // Returning false leaves the item to normal menu handling as well.
                        return false;
                    }
                }
        );
    }

    /*
     * Responsible for updating the badges and setting ghost mode when the user
     * hits the Back button and returns to this activity. Note that we are not
     * otherwise resuming the activity. Instead, we are just displaying the
     * updated state as it currently is.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Ghost mode may have changed while away. onChange starts a requery before mGhostMode is
        // updated. Its result binds later in onPostExecute on this thread, so the rows see the new
        // mode.
        if (mGhostMode != Settings.getGhostMode(mContext)) {
            mObserver.onChange(true);
            mGhostMode = Settings.getGhostMode(mContext);
            MessageListView lv = (MessageListView)getListView();
            lv.setGhostMode(mGhostMode);
        }

        mServiceMessenger.msgToService(ServiceMessenger.TYPE_RESET_MISSED_IM, null);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregister first so no new query starts during teardown. A task still pending or running
        // is cancelled here.
        mMessageData.unregisterObserver(mObserver);
        synchronized (mLock) {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }

        // The adapter owns the cursor set by the last changeCursor and closes it here.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
        mDefaultImage.recycle();
        mDefaultImage = null;
        mBadgeBkgd.recycle();
        mBadgeBkgd = null;
    }

    /*
     * Called when you first hit Menu and only needs to be called once.
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0/* no group */, MENU_DELETE_ALL, 0/* order */,
                        getString(R.string.menuDeleteThreads)).setIcon(
                        R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId()) {
            case MENU_DELETE_ALL: {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setIcon(R.drawable.ic_dialog_alert);
                alertDialog.setTitle(getString(R.string.alertDeleteThreadsTitle));
                alertDialog.setMessage(getString(R.string.alertDeleteThreads));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.buttonDelete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mMessageData.deleteAllMessages();
                                MessageInfo msgInfo = new MessageInfo();
                                // Unlike the per-peer deletes, no peer is set on this event.
                                mServiceMessenger.onUIEvent(UIEventID.e_UI_DeleteAttachments, msgInfo);
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.buttonCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        });
                alertDialog.show();
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Queries headers in the background and swaps the cursor on the UI thread. changeCursor closes
     * the previous cursor, and a cancelled task never reaches onPostExecute, so only the latest
     * query is shown.
     */
    private class MessageQueryTask extends AsyncTask<Void, Void, Void>
    {
        Cursor newCursor = null;
        @Override
        protected Void doInBackground(Void... args) {
            newCursor = mMessageData.getMessageHeaders();
            return null;
        }

        @Override
        protected void onPreExecute() {
            return;
        }

        @Override
        protected void onCancelled() {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }

        @Override
        protected void onPostExecute(Void result) {
            mAdapter.changeCursor(newCursor);
            mAdapter.notifyDataSetChanged();
            // Cleared only after the cursor is handed over, and only if no newer query has taken its
            // place, so the observer and onDestroy can still cancel that one.
            synchronized (mLock) {
                if (task == this) {
                    task = null;
                }
            }
            final ListView messageListView = getListView();
            messageListView.clearFocus();
            // Posted so the scroll runs after the list has laid out the new data.
            messageListView.post(new Runnable() {
                @Override
                public void run() {
                    messageListView.smoothScrollToPosition(0);
                }
            });
        }
    }

    private class MyContentObserver extends ContentObserver
    {
        public MyContentObserver()
        {
            // With no Handler, onChange runs on whichever thread reports the change, so task is
            // only touched under mLock.
            super(null);
        }

        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            synchronized (mLock) {
                // Cancelling a pending or running query means an older result can never overwrite
                // a newer one.
                if (task != null &&
                        task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
                task = new MessageQueryTask();
                task.execute();
            }
        }
    }

    /*
     * Custom adapter that is responsible for formatting the messages list UI in
     * the messages inbox
     */
    private class MessageHeaderListAdapter extends SimpleCursorAdapter implements View.OnClickListener
    {
        public MessageHeaderListAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to)
        {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View v, Context context, Cursor c)
        {
            int fromUrlColumn = c.getColumnIndex("peer");
            String fromUrl = c.getString(fromUrlColumn);
            int textColumn = c.getColumnIndex("text");
            String body = c.getString(textColumn);
            int dateColumn = c.getColumnIndex("date");
            long date = c.getLong(dateColumn);

            // The first bind for a peer looks up its contact on the UI thread; a miss is not
            // cached.
            ContactInfo contactInfo = mContactCache.get(fromUrl);
            if (contactInfo == null) {
                Cursor contactData = ContactUtil.getContactFromSipAddress(
                        getContentResolver(), fromUrl);
                if (contactData != null) {
                    if (contactData.moveToFirst()) {
                        int nameColumn = contactData.getColumnIndex(
                                ContactsContract.Data.DISPLAY_NAME);
                        String name = contactData.getString(nameColumn);
                        int lookupColumn = contactData.getColumnIndex(
                                ContactsContract.Data.LOOKUP_KEY);
                        String contactKey = contactData.getString(lookupColumn);
                        contactInfo = new ContactInfo();
                        contactInfo.name = name;
                        contactInfo.lookupkey = contactKey;
                        mContactCache.put(fromUrl, contactInfo);
                    }
                    contactData.close();
                }
            }

            // A holder is made once per row view and reused when the view is recycled. Every field
            // below must be set on each bind, or a previous peer's state shows through.
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.nameText = (TextView) v.findViewById(R.id.msgNameOrAddress);
                holder.bodyText = (TextView) v.findViewById(R.id.msgBody);
                holder.dateText = (TextView) v.findViewById(R.id.msgTime);
                holder.badgeNumber = (TextView) v.findViewById(R.id.badgeNumber);
				holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                v.setTag(holder);
            }
            holder.fromUrl = fromUrl;
            if (contactInfo != null) {
                holder.contactKey = contactInfo.lookupkey;
            } else {
                // An empty key means no contact was found; the detail view receives it as is.
                holder.contactKey = "";
            }
            // onClick finds the holder through the checkbox's parent, so the checkbox must be a
            // direct child of the tagged row view.
            holder.checkBox.setOnClickListener(this);

            if (!isEditing) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Recycled checkboxes keep their old state, so the state is restored from the
                // selection list.
                holder.checkBox.setChecked(checkedMessage.contains(holder.fromUrl));
            }

            if (contactInfo != null && contactInfo.name != null) {
                holder.nameText.setText(contactInfo.name);
            } else {
                holder.nameText.setText(fromUrl);
            }
            holder.nameText.setTextColor(Color.WHITE);

            if (0 == body.length()) {
                holder.bodyText.setText("...");
            } else {
                holder.bodyText.setText(body);
            }

            holder.dateText.setText(Utils.getTimeString(mContext, date));

            // A badge shows only for a non-null, non-zero count. INVISIBLE keeps its space so rows
            // stay aligned.
            Integer number = mMessageData.getBadgeNumber(fromUrl);
            if (number != null && number != 0) {
                holder.badgeNumber.setVisibility(View.VISIBLE);
                holder.badgeNumber.setText(Integer.toString(number));
            } else {
                holder.badgeNumber.setVisibility(View.INVISIBLE);
            }

            if (mGhostMode) {
                // The body is hidden but keeps its space, so row height does not change.
                holder.bodyText.setVisibility(View.INVISIBLE);
            } else {
                holder.bodyText.setVisibility(View.VISIBLE);
            }
        }

		public void onClick(View v) {
            View parentV = (View) v.getParent();
            ViewHolder holder = (ViewHolder) parentV.getTag();
			if (holder.checkBox.isChecked())
				checkedMessage.add(holder.fromUrl);
			else if (checkedMessage.contains(holder.fromUrl))
				checkedMessage.remove(holder.fromUrl);
		}
    }

    /**
     * Tag of each row. fromUrl is the peer address, and contactKey is the contact lookup key, or
     * empty when none was found.
     */
    public class ViewHolder
    {
        public TextView nameText;
        public String fromUrl;
        public String contactKey;
        TextView bodyText;
        TextView dateText;
        TextView badgeNumber;
        CheckBox checkBox;
    }
}
