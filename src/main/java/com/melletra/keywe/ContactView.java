/*
 * Shows the device's contacts in a searchable list and lets the user pick one of a contact's
 * addresses, either returning it as the activity result in pick mode or passing it to the hosting
 * MainTabView. Each load runs in a ContactQueryTask that merges cursor rows by lookup key into
 * Object[] records (key, name, photo, address list), then publishes them to ContactAdapter in one
 * batch. A new load cancels the previous one, and the adapter is cleared before each load starts.
 * Typing in the search box, the show-all/callable menu toggle and contact-provider changes all
 * start a new load. Photos are decoded only while the list is not scrolling.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletra.keywelib.UIEventID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Lists contacts. Launched with action "com.melletra.keywe.ContactView.pick", it returns the chosen
 * address as a result extra under that same key. Otherwise it hands the address to the parent tab
 * through setCallAddress.
 */
public final class ContactView extends Activity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, TextWatcher
{
    public static final String TAG = ContactView.class.getName();

	private static final int MENU_CONTACT_ADD = 1;
	private static final int MENU_CONTACT_EDIT = 2;
	private static final int MENU_CONTACT_SHOW = 3;
	private static final int MENU_CONTACT_SELECT = 4;
	private static final int MENU_CONTACT_FRIENDS = 5;

    /**
     * Slot indexes into each contact's Object[] record: the lookup key (String), display name
     * (String), photo bytes (byte[], may be null) and addresses (ArrayList<String>, possibly
     * empty).
     */
    private static final int CONTACT_KEY = 0;
    private static final int CONTACT_NAME = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int CONTACT_ADDR_LIST = 3;

	/**
	 * False while the list scrolls, so getView shows the default bitmap instead of decoding
	 * photos; onScrollStateChanged restores real photos once scrolling stops.
	 */
	private boolean mIsScrollIdle = true;
	/**
	 * Whether the last load was limited to callable contacts; written by getContacts so search-box
	 * and observer refreshes reuse the same mode.
	 */
	private boolean mShowCallable = true;
	private boolean mIsActionPick = false;
	private ProgressBar mProgressBar;
	private Context mContext;
	private Bitmap mIconContactPhoto;
	private EditText mSearchText;
	private TextView mNoContact;
	private Drawable mSearchIcon;
	private Drawable mClearButton;

	private ListView mContactList;
	private ContactAdapter mAdapter;
	private FindFriendsTask mFriendsTask;
	private ContactQueryTask mContactQuery;
	private ContactObserver mContactObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_view);
		setTitle(getString(R.string.tabContact));
		mContext = this;

		Intent intent = getIntent();
		// Pick mode hides the search box, disables the options menu and the edit context item, and
		// makes a selection finish with RESULT_OK instead of calling setCallAddress.
		if (null != intent) {
			String action = intent.getAction();
			if (null != action) {
				if (action.equals("com.melletra.keywe.ContactView.pick")) {
					mIsActionPick = true;
				}
			}
		}

		mContactList = (ListView) findViewById(R.id.contactList);
		mSearchText  = (EditText) findViewById(R.id.searchEditText);
		mProgressBar = (ProgressBar) findViewById(R.id.contactProgress);
		mNoContact   = (TextView) findViewById(R.id.noContact);
		mProgressBar.setVisibility(View.GONE);
		mNoContact.setVisibility(View.GONE);
		if (mIsActionPick) {
			mSearchText.setVisibility(View.GONE);
		}
		mSearchIcon = getResources().getDrawable(R.drawable.ic_menu_search);
		// setCompoundDrawables uses the drawables' existing bounds, so both icons need bounds
		// before they are attached.
		mSearchIcon.setBounds(0, 0, 45, 45);
		mClearButton  = getResources().getDrawable(R.drawable.ic_delete_gray);
		mClearButton.setBounds(0, 0, 32, 32);
		mSearchText.setCompoundDrawables(mSearchIcon, null, null, null);
		mIconContactPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
		mSearchText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;
				EditText searchBar = (EditText) v;
				// The input type is 0 (TYPE_NULL) until the first touch and again after the clear
				// icon empties the text, so the next touch turns the keyboard back on.
				if (0 == searchBar.getInputType()) {
					/* touched for the first time - show keyboard */
					searchBar.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				if (null != searchBar.getCompoundDrawables()[DRAWABLE_RIGHT]) {
					if (MotionEvent.ACTION_UP == event.getAction()) {
						int x = (int) event.getX();
						int viewWidth = searchBar.getRight();
						/* check if X is within clear bitmap bounds */
						if ((x >= (viewWidth - 24)) &&
							(0 != searchBar.getText().length())) {
							searchBar.setText("");
							searchBar.setInputType(InputType.TYPE_NULL);
						}
					}
				}
				// Returning false lets the EditText handle the touch normally too (cursor
				// placement, focus).
				return false;
			}
		});
		mSearchText.addTextChangedListener(this);

		mContactList.setOnItemClickListener(this);
		mContactList.setOnScrollListener(this);
		mContactList.setFastScrollEnabled(true);

		mFriendsTask = null;
		mContactQuery = null;
		mAdapter = new ContactAdapter();
		mContactList.setAdapter(mAdapter);
		// Starts the first load in callable-only mode with no filter.
		populateContactList(true, "");
		registerForContextMenu(mContactList);

		final ImageButton menuButton = (ImageButton) findViewById(R.id.contactMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Activity)mContext).openOptionsMenu();
			}
		});

		final Handler handler = new Handler();
		mContactObserver = new ContactObserver(handler);
		// Listens to the whole contacts URI tree so edits made elsewhere reload the list; the
		// observer is unregistered in onDestroy.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mContactObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		// Returning false in pick mode means no options menu is shown.
		if (!mIsActionPick) {
			menu.add(Menu.NONE, MENU_CONTACT_FRIENDS, 0, getString(R.string.menuFindFriends)).setIcon(R.drawable.ic_menu_friendslist);
			menu.add(Menu.NONE, MENU_CONTACT_ADD, 0, getString(R.string.menuNewContact)).setIcon(R.drawable.ic_menu_add);
			menu.add(Menu.NONE, MENU_CONTACT_SHOW, 0, getString(R.string.menuShowAll)).setIcon(R.drawable.ic_menu_friendslist);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONTACT_ADD:
			launchContactEditor("ContactEdit.Action.Add", null);
			break;
		case MENU_CONTACT_SHOW:
			// Clearing the text fires onTextChanged, which starts a load in the old mode; the
			// populateContactList call below cancels it and loads the new mode.
			mSearchText.setText("");
			// The item's title records the current mode: "show all" means callable-only is shown
			// now, so the tap switches to all contacts and retitles the item to switch back.
			if (item.getTitle().equals(getString(R.string.menuShowAll))) {
				populateContactList(false, "");
				item.setTitle(getString(R.string.menuShowCallable));
			} else {
				populateContactList(true, "");
				item.setTitle(getString(R.string.menuShowAll));
			}
			break;
		case MENU_CONTACT_FRIENDS:
			// At most one friends lookup runs at a time; FindFriendsTask.onPostExecute clears this
			// field again.
			if (null == mFriendsTask) {
				mFriendsTask = new FindFriendsTask();
				mFriendsTask.execute(this);
			}
			break;
		default:
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		if (R.id.contactList == v.getId()) {
			Object[] contactInfo = (Object[])
				(mContactList.getAdapter()).getItem(info.position);

			menu.setHeaderTitle((String)(contactInfo[CONTACT_NAME]));

			// A long press leaves the list pressed and offers Edit; a context menu opened from
			// onItemClick for a contact with several addresses is not pressed and lists each
			// address as a select item.
			if (v.isPressed()) {
				if (!mIsActionPick) {
					menu.add(Menu.NONE, MENU_CONTACT_EDIT, 0, getString(R.string.menuEdit));
				}
			} else {
				@SuppressWarnings("unchecked") // creator of contactInfo followed the same contract
				ArrayList<String> addressList = (ArrayList<String>)(contactInfo[CONTACT_ADDR_LIST]);
				for (int i = 0; i < addressList.size(); i++) {
					menu.add(Menu.NONE, MENU_CONTACT_SELECT, 0, addressList.get(i));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		Object[] contactInfo = (Object[])
			(mContactList.getAdapter()).getItem(info.position);

		switch (item.getItemId()) {
		case MENU_CONTACT_EDIT:
			launchContactEditor("ContactEdit.Action.Edit", contactInfo);
			break;
		case MENU_CONTACT_SELECT:
			String action = null;
			Intent intent = this.getIntent();
			if (null != intent) {
				action = intent.getAction();
			}
			if ((null != action)
			&&  action.equals("com.melletra.keywe.ContactView.pick") ) {
				intent = new Intent();
				// The selected item was added with the address as its title, so item.toString()
				// yields that address.
				intent.putExtra("com.melletra.keywe.ContactView.pick", item.toString());
				this.setResult(RESULT_OK, intent);
				this.finish();
			} else {
				setCallAddress(item.toString());
			}
			break;
		default:
		}

		return true;
	}

	private void populateContactList(boolean bShowCallable, String pattern) {
		// cancel(false) does not interrupt the worker; getContacts stops at its next isCancelled
		// check and onProgressUpdate drops any rows it already published.
		if (mContactQuery != null) {
			mContactQuery.cancel(false);
		}
		mContactQuery = new ContactQueryTask();
		mContactQuery.execute(bShowCallable, pattern);
	}

	protected void launchContactEditor(String action, Object[] info) {
		Intent intent = new Intent("com.melletra.keywe.ContactEditor");
		// The editor gets NewContact true only for the add action; for edits it also gets the key,
		// name and addresses joined with commas, e.g. "a,b".
		intent.putExtra("NewContact", action.equals("ContactEdit.Action.Add"));
		if (null != info) {
			@SuppressWarnings("unchecked") // creator of info followed the same contract
			ArrayList<String> addressList = (ArrayList<String>) info[CONTACT_ADDR_LIST];
			intent.putExtra("ContactKey",
				(String) info[CONTACT_KEY]);
			intent.putExtra("ContactDisplayName",
				(String) info[CONTACT_NAME]);
			intent.putExtra("ContactAddressList",
				TextUtils.join(",", addressList));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		try {
			Object[] contactInfo = (Object[])
				(mContactList.getAdapter()).getItem(pos);
			@SuppressWarnings("unchecked") // creator of contactInfo followed the same contract
			ArrayList<String> addressList =  (ArrayList<String>)contactInfo[CONTACT_ADDR_LIST];

			// Chooses by address count: none offers to open the editor, one is used directly,
			// several open the context menu so the user picks one.
			if (0 == addressList.size()) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getString(R.string.alertAddrMissingTitle));
				alertDialog.setMessage(String.format(getString(R.string.alertAddrMissing),
						contactInfo[CONTACT_NAME]));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buttonOK),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							launchContactEditor("ContactEdit.Action.Edit", contactInfo);
						}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.buttonCancel),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
				});
				alertDialog.show();
			} else if (1 == addressList.size()) {
				String action = null;
				Intent intent = this.getIntent();
				if (null != intent) {
					action = intent.getAction();
				}
				if ((null != action)
				&&  action.equals("com.melletra.keywe.ContactView.pick") ) {
					intent = new Intent();
					intent.putExtra("com.melletra.keywe.ContactView.pick", addressList.get(0));
					this.setResult(RESULT_OK, intent);
					this.finish();
				} else {
					setCallAddress(addressList.get(0));
				}
			} else if (1 < addressList.size()) {
				v.showContextMenu();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onScroll(AbsListView view,
			             int firstVisibleItem,
				         int visibleItemCount,
			             int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, decodes photos for each visible row, mapping child index i to
		// adapter position first + i.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mIsScrollIdle = true;
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				int position = i + first;
				View convertView = view.getChildAt(i);
				if (null != convertView) {
					ImageView contactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);
					Object[] contactInfo = (Object[])(mContactList.getAdapter()).getItem(position);
					setPhoto(contactPhoto, (byte[])contactInfo[CONTACT_PHOTO]);
				}
			}
		} else {
			mIsScrollIdle = false;
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		final int DRAWABLE_RIGHT = 2;
		if (0 != mSearchText.getText().length()) {
			/* user input - show clear bitmap */
			if (null == mSearchText.getCompoundDrawables()[DRAWABLE_RIGHT]) {
				mSearchText.setCompoundDrawables(mSearchIcon, null, mClearButton, null);
			}
		} else {
			/* reset search bar */
			if (null != mSearchText.getCompoundDrawables()[DRAWABLE_RIGHT]) {
				/* hide clear bitmap when no user input */
				mSearchText.setCompoundDrawables(mSearchIcon, null, null, null);
			}
		}
		// Every text change starts a fresh load in the current mode, cancelling the one still
		// running, so only the latest pattern's rows reach the list.
		populateContactList(mShowCallable, s.toString());
	}

	private void setPhoto(ImageView contactPhoto, byte[] photo) {
		if (null != photo) {
			// Decodes the photo bytes on each call; a null array shows the default contact
			// picture.
			Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, null);
			contactPhoto.setImageBitmap(bitmap);
		} else {
			contactPhoto.setImageResource(R.drawable.ic_contact_picture);
		}
	}

	private void setCallAddress(String address) {
		((MainTabView)(this.getParent())).setMainViewAddress(address);
	}

	/**
	 * Holds the contact records in publish order and renders name and photo rows, reusing row
	 * views through a ViewHolder tag.
	 */
	private class ContactAdapter extends BaseAdapter {
		private ArrayList<Object[]> mContacts;
		private LayoutInflater mInflater;

		public ContactAdapter() {
			super();
			mContacts = new ArrayList<Object[]>();
			mInflater = (LayoutInflater) ContactView.this.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clear() {
			mContacts.clear();
			// Notifies right away so the list empties before the new load's rows arrive.
			this.notifyDataSetChanged();
		}

		/**
		 * Does not notify; onProgressUpdate adds a whole batch and then notifies once.
		 */
		public void addItem(Object[] contactInfo) {
			mContacts.add(contactInfo);
		}

		public int getCount() {
			return mContacts.size();
		}

		public Object[] getItem(int position) {
			return mContacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contact_view_entry, null);
				viewHolder = new ViewHolder();
				viewHolder.contactName = (TextView) convertView.findViewById(R.id.contactEntryText);
				viewHolder.contactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Object[] contactInfo = mContacts.get(position);
			viewHolder.contactName.setText((String)contactInfo[CONTACT_NAME]);
			viewHolder.contactName.setTextColor(Color.WHITE);
			// While scrolling, every row gets the shared default bitmap so fast flings skip
			// decoding.
			if (ContactView.this.mIsScrollIdle) {
				ContactView.this.setPhoto(viewHolder.contactPhoto, (byte[])contactInfo[CONTACT_PHOTO]);
			} else {
				viewHolder.contactPhoto.setImageBitmap(mIconContactPhoto);
			}
			return convertView;
		}

		class ViewHolder {
			TextView contactName;
			ImageView contactPhoto;
		}
	}

	private class ContactObserver extends ContentObserver {
		/**
		 * Reloads using the current mode and the current search text, so a provider change keeps
		 * the user's filter.
		 */
		Runnable mRefreshRunnable = new Runnable() {
			public void run() {
				populateContactList(mShowCallable, mSearchText.getText().toString());
			}
		};
		public ContactObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			((Activity) mContext).runOnUiThread(mRefreshRunnable);
		}
	}	

	private class ContactQueryTask extends AsyncTask<Object, Object, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			boolean showCallable = (Boolean)params[0];
			String searchPattern = (String)params[1];
			getContacts(showCallable, searchPattern);
			return null;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the query, so the old rows vanish and the spinner shows
			// while loading.
			mAdapter.clear();
			mProgressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			// A query cancelled after it published its rows must not add them to the new list.
			if (isCancelled()) {
				return;
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> keys = (ArrayList<String>) values[0];
			@SuppressWarnings("unchecked")
			TreeMap<String, Object[]> contacts = (TreeMap<String, Object[]>) values[1];
			for (String key : keys) {
				Object[] contactInfo = contacts.get(key);
				mAdapter.addItem(contactInfo);
			}
			mAdapter.notifyDataSetChanged();
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Void results) {
			mProgressBar.setVisibility(View.GONE);
			if (0 == mAdapter.getCount()) {
				mNoContact.setVisibility(View.VISIBLE);
			} else {
				mNoContact.setVisibility(View.GONE);
			}
			// A cancelled task gets onCancelled instead of this method, so a replaced task never
			// clears the reference to its newer successor.
			mContactQuery = null;
		}
		private void getContacts(boolean bShowCallable, String pattern) {
			// Runs on the worker thread and records the mode for later refreshes.
			mShowCallable = bShowCallable;
			Cursor contacts = ContactUtil.getAllContacts(getContentResolver(),
				bShowCallable, pattern);
			TreeMap<String, Object[]> contactList =
				new TreeMap<String, Object[]>();
			ArrayList<String> keys =
				new ArrayList<String>();
			if (null != contacts) {
				if (contacts.moveToFirst()) {
					// The cursor can hold several rows per contact, one per number; rows are
					// merged by lookup key and the loop stops early if the task is cancelled.
					while (!contacts.isAfterLast() && !isCancelled()) {
						String key = contacts.getString(contacts.getColumnIndex(
									ContactsContract.Contacts.LOOKUP_KEY));
						String name = contacts.getString(contacts.getColumnIndex(
									ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
						String addressUrl = contacts.getString(contacts.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Rows without a number still create the contact, with an empty address
						// list, which onItemClick treats as "address missing".
						String address = null;
						if (null != addressUrl) {
							address = ContactUtil.getAddressFromUri(Uri.parse(addressUrl));
						}
						if (!contactList.containsKey(key)) {
							ArrayList<String> addressList = new ArrayList<String>();

							// keys keeps the cursor's order for display, while the TreeMap is used
							// only to find a contact already seen.
							keys.add(key);
							if (null != address) {
								addressList.add(address);
							}

						    // The photo slot is not set here; it stays null unless getPhotos fills
						    // it, and setPhoto then shows the default picture.
						    Object[] contactInfo = new Object[4];
							contactInfo[CONTACT_KEY] = key;
							contactInfo[CONTACT_NAME] = name;
							contactInfo[CONTACT_ADDR_LIST] = addressList;

							contactList.put(key, contactInfo);
						} else {
							@SuppressWarnings("unchecked") // checked:contractual
							ArrayList<String> addressList =
							    (ArrayList<String>)contactList.get(key)[CONTACT_ADDR_LIST];
							// Repeated numbers for one contact are added only once.
							if (null != address
							&&  !addressList.contains(address)) {
								addressList.add(address);
							}
						}
						contacts.moveToNext();
					}
				}
				contacts.close();
			}
			// All rows go out in one publishProgress call, and only if the task is still live, so
			// a cancelled query skips the photo lookup and publishes nothing.
			if (!isCancelled()) {
				ContactUtil.getPhotos(getApplicationContext(), contactList);
				publishProgress(keys, contactList);
			}
		}
	}

	private class FindFriendsTask extends AsyncTask<Object, Object, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Context  context = getApplicationContext();
			ArrayList<String> contacts = ContactUtil.getFriendsList(context);
			int remaining = contacts.size();
			int startPos = 0;
			/* send list in batches */
			while (remaining > 0) {
				// Sends the friends list in chunks of at most 500 joined with commas; for 1,234
				// entries the batches are 500, 500 and 234.
				int sz = (500 > remaining) ? (remaining) : (500);
				List <String> msgList = contacts.subList(startPos, (startPos + sz));
				String msgInput = TextUtils.join(",", msgList);
				ServiceMessenger.getInstance(context).onUIEvent(UIEventID.e_UI_GetFriendsList, msgInput);
				startPos += sz;
				remaining -= sz;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			mFriendsTask = null;
		}
	}
}
