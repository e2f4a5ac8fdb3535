/*
 * Lets the user edit the list of addresses stored on an existing contact, or create a new contact
 * with a name and addresses. When no ContactKey extra arrives, an account picker dialog comes
 * first, and its click handler builds the view. Otherwise inflateView runs at once. inflateView
 * adds the header and footer rows and the adapter, then populateAddressList fills the adapter from
 * the comma-separated extra or from stored data and starts ContactQueryTask for the name and
 * photo. Row edits set mContentChanged, and saveContact writes through a ContentProviderOperation
 * batch only after the view exists and something changed.
 */
package com.melletra.keywe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class ContactEditor extends Activity implements
    DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
  /**
   * Dialog id shared by showDialog in onCreate and the switch in onCreateDialog.
   */
  private static final int DIALOG_ACCOUNT_SELECT = 0;
  public static final String ACTION_ADD  = "ContactEdit.Action.Add";
  public static final String ACTION_EDIT = "ContactEdit.Action.Edit";

  private ListView mContactAddList;
  /**
   * Accounts shown in the picker, in the same order as its items; the item after the last account
   * stands for "no account".
   */
  private ArrayList<Account> mAccounts;
  /**
   * True when the intent carries no ContactKey; this picks create over update when saving.
   */
  private boolean mAddNewContact;
  /**
   * Stays null when the extra "unsynced" item is picked, which later makes a raw contact with null
   * account type and name.
   */
  private Account mSelectedAccount;
  private LayoutInflater mInflater;
  private EditText mContactNameEnter;
  private ImageView mContactPhotoView;
  private TextView mContactNameView;
  private RelativeLayout mContactInfo;
  private ContactKiwiAdapter mAdapter;
  private String mContactKey;
  private String mDisplayName;
  /**
   * Comma-separated addresses from the intent; when non-empty it is used instead of the contact's
   * stored addresses.
   */
  private String mAddressList;
  /**
   * An address appended once to the list, then cleared.
   */
  private String mNewAddress;
  private String mAddressHint;
  private Button mKiwiAddButton;
  private Button mSaveButton;
  private Button mEditButton;
  /**
   * Stays false until inflateView finishes, so saveContact writes nothing before the account is
   * chosen.
   */
  private boolean mIsViewInflated;
  /**
   * Set by a text change that differs from the stored item, by a row deletion, or by appending
   * mNewAddress; adding an empty row does not set it.
   */
  private boolean mContentChanged;
  /**
   * Holds the running name/photo query so it can be cancelled on pause or before a new one starts.
   */
  private ContactQueryTask mContactQueryTask = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.contact_edit);
    setTitle(getString(R.string.contactEditTitle));

    mIsViewInflated = false;
    mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContactKey = getIntent().getStringExtra("ContactKey");
    mDisplayName = getIntent().getStringExtra("ContactDisplayName");
    mAddressList = getIntent().getStringExtra("ContactAddressList");
    mNewAddress = getIntent().getStringExtra("ContactNewAddress");
    mAddNewContact = (mContactKey == null);

    mContactAddList = (ListView)findViewById(R.id.contactAddList);

    mAddressHint = Utils.getAddressHint(this);

    // For a new contact the view is built only after an account is picked, in onClick.
    if (mAddNewContact) {
      showDialog(DIALOG_ACCOUNT_SELECT, null);
    } else {
      inflateView();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Cancelling the task means neither its progress nor its post-execute callbacks run after the
    // pause, so no late name or photo is applied.
    mContactPhotoView = null;
    if (mContactQueryTask != null) {
      mContactQueryTask.cancel(true);
    }
  }

  private void inflateView() {
    View nameRow = mInflater.inflate(R.layout.contact_edit_name, null);

    // Both header rows and the footer buttons are added before setAdapter, which older ListView
    // versions require; the adapter's own positions exclude these rows.
    mContactAddList.addHeaderView(nameRow);

    View headerRow = mInflater.inflate(R.layout.contact_edit_header, null);

    mContactAddList.addHeaderView(headerRow);

    mContactNameEnter = (EditText) nameRow.findViewById(R.id.contactEditNameEnter);
    mContactInfo = (RelativeLayout) nameRow.findViewById(R.id.contactEditNameInfo);

    mKiwiAddButton = (Button) headerRow.findViewById(R.id.buttonRowAdd);

    // A new contact shows only the name entry field, while an existing contact hides it and shows
    // the name, the photo and an extra Edit footer button.
    if (mAddNewContact) {
      mContactInfo.setVisibility(View.GONE);
    } else {
      mContactNameView = (TextView) nameRow.findViewById(R.id.contactEditName);
      mContactPhotoView = (ImageView) nameRow.findViewById(R.id.contactEditPhoto);

      mContactNameEnter.setVisibility(View.GONE);

      mEditButton = new Button(this);
      mEditButton.setText(getString(R.string.buttonEditContactOther));
      mContactAddList.addFooterView(mEditButton);
      mEditButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Pending address edits are written as an update before handing off to the system
          // contact editor.
          saveContact(false);

          Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, mContactKey);
          // Resolves the stored lookup key to a contact URI; null means the contact no longer
          // resolves, so a toast is shown and the activity stays open.
          Uri contactUri = Contacts.lookupContact(getContentResolver(), lookupUri);
          if (contactUri != null) {
            Intent editIntent = new Intent(Intent.ACTION_EDIT, contactUri);
            startActivityForResult(editIntent, 0);
            finish();
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.contactNotFound),
                Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    mSaveButton = new Button(this);
    mSaveButton.setText(getString(R.string.buttonSave));
    mContactAddList.addFooterView(mSaveButton);
    mSaveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishes even when saveContact wrote nothing because no content changed.
        saveContact(mAddNewContact);

        finish();
      }
    });

    mAdapter = new ContactKiwiAdapter();
    mContactAddList.setAdapter(mAdapter);

    // Add Kiwi to contact
    mKiwiAddButton.setBackgroundResource(R.drawable.ic_input_add);

    mKiwiAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Add an empty kiwi field
        mContactAddList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // An empty row does not mark content changed, and blank rows are skipped when saving.
        mAdapter.addItem("");
      }
    });

    // Reset before populating, so only an appended mNewAddress counts as a change at start.
    mContentChanged = false;
    populateAddressList();

    mIsViewInflated = true;
  }

  /**
   * Linear search by account type that returns the first match, or null when none matches; a null
   * result makes the label show only the account name.
   */
  private static AuthenticatorDescription getAuthenticatorDescription(
      String type, AuthenticatorDescription[] dictionary) {
    for (int i = 0; i < dictionary.length; i++) {
      if (dictionary[i].type.equals(type)) {
        return dictionary[i];
      }
    }

    return null;
  }

  /**
   * Builds a picker label, with all of the text shrunk to 0.8 size and any authenticator label
   * shown in gray after a line break. Example: account "abc" with label "Mail" gives "abc\nMail"
   * of length 8, and the gray span covers 3 to 8.
   */
  private CharSequence getAccountDescription(String accountName,
      AuthenticatorDescription description) {
    CharSequence result;

    if (description != null) {
      String label = null;
      String packageName = description.packageName;
      PackageManager pm = getPackageManager();

      // A labelId of 0 means there is no label resource, so no lookup is done.
      if (description.labelId != 0) {
        label = (String) pm.getText(packageName, description.labelId, null);
      }

      if ((label != null) && (label.length() > 0)) {
        result = accountName + "\n" + label;
      } else {
        result = accountName;
      }
    } else {
      result = accountName;
    }

    final SpannableString secondary = new SpannableString(result);
    final RelativeSizeSpan size = new RelativeSizeSpan(0.8f);
    secondary.setSpan(size, 0, result.length(), 0);

    // Only true when a label was appended, so a name-only entry gets no gray span.
    if (result.length() > accountName.length()) {
      final ForegroundColorSpan color = new ForegroundColorSpan(Color.GRAY);
      secondary.setSpan(color, accountName.length(), result.length(), 0);
    }

    return secondary;
  }

  /**
   * Only the first group row returned for the account decides the result. An account with no group
   * rows counts as not visible, so it is left out of the picker.
   */
  private boolean isAccountInVisibleGroup(Account account) {

    ContentResolver cResolver = this.getApplicationContext().getContentResolver();

    boolean retVal = false;

    String[] projection = {
        Groups.GROUP_VISIBLE
    };

    String where = Groups.ACCOUNT_NAME + " =? AND " + Groups.ACCOUNT_TYPE + " =?";
    String[] arguments = {account.name, account.type};

    Cursor c = cResolver.query(Groups.CONTENT_URI, projection, where, arguments, null);

    if (c.moveToNext()) {
    	int visibility = c.getInt(c.getColumnIndex(Groups.GROUP_VISIBLE));
    	if (visibility == 0) {
    		retVal = false;
    	}
    	else {
    		retVal = true;
    	}
    }
    c.close();

    return retVal;
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog = null;

    switch (id) {
    case (DIALOG_ACCOUNT_SELECT):
      mAccounts = new ArrayList<Account>();

      AuthenticatorDescription[] accountTypes =
        AccountManager.get(this).getAuthenticatorTypes();
      AccountManager accountManager = AccountManager.get(this);

      Account[] accounts = accountManager.getAccounts();
      for(int i = 0; i < accounts.length; i++) {
        if (isAccountInVisibleGroup(accounts[i])) {
          mAccounts.add(accounts[i]);
        }
      }
      // One slot more than the accounts, for the unsynced entry at index mAccounts.size().
      CharSequence[] items = new CharSequence[mAccounts.size() + 1];

      for (int i = 0; i < mAccounts.size(); i++) {
        AuthenticatorDescription description =
          getAuthenticatorDescription(mAccounts.get(i).type, accountTypes);
        items[i] = getAccountDescription(mAccounts.get(i).name, description);
      }

      items[mAccounts.size()] =
          getAccountDescription(getString(R.string.contactTypeUnsynced), null);

      AlertDialog.Builder ab = new AlertDialog.Builder(this);
      ab.setTitle(getString(R.string.acctSelect));
      // Item clicks go to this activity's onClick(DialogInterface, int), which maps the index back
      // to mAccounts.
      ab.setItems(items, this);
      ab.setOnKeyListener(this);
      dialog = ab.create();
      break;

    default:

      break;
    }

    return dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any index past the accounts is the unsynced item. Example: with 2 accounts, which == 2 gives
    // a null account.
    if (which >= mAccounts.size()) {
      mSelectedAccount = null;
    } else {
      mSelectedAccount = mAccounts.get(which);
    }

    inflateView();
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    boolean result = false;

    // BACK (or ESCAPE) cancels the picker and closes the activity; other keys stay with the
    // picker, so it can be used by keypad. Returning true consumes the key.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      result = true;
      dialog.cancel();
      finish();
    }

    return result;
  }

  /**
   * Holds the address strings, one per row. Each row's view id is set to its adapter position, so
   * the row's listeners recover the index from their parent layout's id.
   */
  private class ContactKiwiAdapter extends BaseAdapter
      implements TextView.OnEditorActionListener {
    private ArrayList<String> mContacts;
    private LayoutInflater mInflater;

    public ContactKiwiAdapter() {
      super();

      mContacts = new ArrayList<String>();
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does not notify; populateAddressList adds items right after, and each addItem notifies.
     */
    public void empty() {
      mContacts.clear();
    }

    public void addItem(String contact) {
      mContacts.add(contact);
      notifyDataSetChanged();
    }

    public void removeItem(int position) {
      if (position >= 0 && position < mContacts.size()) {
        mContacts.remove(position);
        notifyDataSetChanged();
      }
    }

    /**
     * Deliberately no notifyDataSetChanged: a notify would rebind rows and call setText on the
     * field being typed in.
     */
    public void setItem(int position, String contact) {
      if (position >= 0 && position < mContacts.size()) {
        mContacts.set(position, contact);
      }
    }

    @Override
    public int getCount () {
      return mContacts.size();
    }

    @Override
    public String getItem (int position) {
      return mContacts.get(position);
    }

    @Override
    public long getItemId (int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;

      if (convertView == null) {
        view = mInflater.inflate(R.layout.contact_edit_entry, null);
      } else {
        view = convertView;
      }

      // The text field and delete button must sit directly in this LinearLayout root, because both
      // handlers read the position through getParent().getId().
      view.setId(position);

      final Button deleteButton = (Button) view.findViewById(R.id.buttonRowDelete);
      final EditText kiwiEditText = (EditText) view.findViewById(R.id.contactPhoneEditText);

      kiwiEditText.setHint(mAddressHint);
      // The equality check in afterTextChanged keeps this bind-time setText from being counted as
      // a change.
      kiwiEditText.setText(getItem(position));
      kiwiEditText.setOnEditorActionListener(this);
      kiwiEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          LinearLayout parentLayout = (LinearLayout) kiwiEditText.getParent();

          String text = kiwiEditText.getText().toString();
          // The position is read when the text changes, not when the row was bound, so a recycled
          // row updates its current item.
          if (!text.equals(mAdapter.getItem(parentLayout.getId()))) {
            mAdapter.setItem(parentLayout.getId(), kiwiEditText.getText().toString());
            mContentChanged = true;
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        }
      });

      deleteButton.setBackgroundResource(R.drawable.ic_input_remove);
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Disables scrolling to the bottom so a deletion does not jump the list.
          mContactAddList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
          LinearLayout parentLayout = (LinearLayout) v.getParent();
          mAdapter.removeItem(parentLayout.getId());
          mContentChanged = true;
        }
      });

      return view;
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // The keyboard's Done action saves and closes just like the Save button; returning false
      // leaves the event to default handling too.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        saveContact(mAddNewContact);

        finish();
      }

      return false;
	}
  }

  @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used when starting the system contact editor.
        if (requestCode == 0) {
            // just force refresh
            populateAddressList();
        }
    }

  /**
   * For an existing contact, shows the intent's display name at once, then restarts the background
   * query in lookup-key mode for the name and photo, with image size 0 and no ringtone. It then
   * refills the adapter from the chosen address source.
   */
  private void populateAddressList() {
    if (!mAddNewContact) {

      // populate from contact
      if (mDisplayName != null && mDisplayName.length() > 0) {
        mContactNameView.setText(mDisplayName);
      }

      if (mContactQueryTask != null) {
        mContactQueryTask.cancel(true);
      }
      mContactQueryTask = ContactQueryTask.createTask(this, mContactNameView, mContactKey,
        true, mContactPhotoView, 0, false);
    }

    ArrayList<String> addressList;

    if (mAddressList != null && mAddressList.length() > 0) {
      addressList = new ArrayList<String>();

      // String.split keeps inner empty parts but drops trailing ones. Example: "a,,b," gives "a",
      // "", "b". Blank entries are skipped at save.
      String[] addrs = mAddressList.split(",");
      for (String addr : addrs) {
        addressList.add(addr);
      }
    } else {
      // The extra address list wins over the stored data.
      addressList = ContactUtil.getKiwiFromKey(getContentResolver(), mContactKey);
    }

    mAdapter.empty();
    for (int i = 0; i < addressList.size(); i++) {
      mAdapter.addItem(addressList.get(i));
    }

    if (mNewAddress != null) {
      mAdapter.addItem(mNewAddress);
      // Cleared so a refresh from onActivityResult does not append it again; marking content
      // changed makes it be saved.
      mNewAddress = null;
      mContentChanged = true;
    }

    if (mAdapter.getCount() == 0) {
      // Add empty entry for UI purposes
      mAdapter.addItem("");
    }
  }

  private void saveContact(boolean addContact) {
    // Nothing is written before the view exists or when nothing changed, which covers the Edit
    // button, the Save button and the Done action.
    if (mIsViewInflated && mContentChanged) {
      if (addContact) {
        createContactEntry();
      } else {
        updateContactEntry();
      }
    }
  }

  /**
   * Returns the raw contact id of the first Data row carrying this lookup key, or null when no row
   * matches.
   */
  private String getRawContactId() {
    String rawContactId = null;

    ContentResolver cResolver = this.getApplicationContext().getContentResolver();

    String[] projection = {
        Data.RAW_CONTACT_ID
    };

    String where = Data.LOOKUP_KEY + " =?";
    String[] arguments = {mContactKey};

    Cursor c = cResolver.query(Data.CONTENT_URI, projection, where, arguments, null);

    if (c.moveToFirst()) {
    	rawContactId = c.getString(c.getColumnIndex(Data.RAW_CONTACT_ID));
    }
    c.close();

    return rawContactId;
  }

  /**
   * Deletes every Data row of this contact whose DATA1 matches LIKE "kiwi:%", then inserts one
   * custom-protocol Im row per non-blank address with the "kiwi:" prefix. Im.DATA is DATA1, so the
   * next update finds these rows again.
   */
  protected void updateContactEntry() {

    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // Remove all existing kiwi numbers
    String where = Data.LOOKUP_KEY + "=? AND " + Phone.DATA1 + " LIKE ?";
    String[] params = new String[] {mContactKey, "kiwi:" + "%"};
    ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
         .withSelection(where, params).build());

    try {
      // Failures of this delete batch are swallowed, and the update goes on to the inserts.
      getContentResolver().applyBatch("com.android.contacts", ops);
    } catch (Exception e) {
      // apparently, there was nothing to be deleted
    }

    // Adding existing kiwi numbers
    for (int i = 0; i < mAdapter.getCount(); i++) {
      String addr = mAdapter.getItem(i).trim();
      if (addr.length() == 0) {
        continue;
      }
      addr = ContactUtil.formatAddress(this, addr);
      // The raw contact id is looked up again for every inserted address.
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
              .withValue(Data.RAW_CONTACT_ID, getRawContactId())
              .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
              .withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
              .withValue(Im.CUSTOM_PROTOCOL, "KeyTone")
              .withValue(Im.DATA, "kiwi:" + addr).build());
    }

    try {
      // On failure the method returns with no toast, so the user gets no message.
      getContentResolver().applyBatch("com.android.contacts", ops);

      Toast.makeText(getApplicationContext(), getString(R.string.contactSaved),
          Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
    	return;
    }
  }

  /**
   * Returns the source id of the first group of the selected account whose title ends in "My
   * Contacts" (String.matches must cover the whole title); otherwise null. It is called only when
   * mSelectedAccount is set.
   */
  private String getGroupSourceId() {
	    ContentResolver cResolver = this.getApplicationContext().getContentResolver();

	    String retVal = null;

	    String[] projection =new String[] {
	    		Groups.TITLE,
	    		Groups.SOURCE_ID};

	    String where = Groups.ACCOUNT_NAME + " =? AND " + Groups.ACCOUNT_TYPE + " =?";
	    String[] arguments = {mSelectedAccount.name, mSelectedAccount.type};

	    Cursor c = cResolver.query(Groups.CONTENT_URI, projection, where, arguments, null);

	    while(c.moveToNext()) {
	    	String title = c.getString(0);
	    	if (title != null && title.matches(".*My Contacts$")) {
	    		retVal = c.getString(1);
	    		break;
	    	}
	    }
	    c.close();

	    return retVal;
  }

  protected void createContactEntry() {
    // Nothing is saved when the name and every address are blank; otherwise the name row is
    // written even if the name is empty.
    String name = mContactNameEnter.getText().toString();

    boolean hasAddress = false;
    for (int i = 0; i < mAdapter.getCount(); i++) {
      String addr = mAdapter.getItem(i).trim();
      if (addr.length() != 0) {
        hasAddress = true;
      }
    }

    if (name.trim().length() == 0 && !hasAddress) {
        return;
    }

    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    if (mSelectedAccount != null) {
      // The raw contact insert is always operation 0, which each back reference to index 0 below
      // relies on for the new raw contact id.
      ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, mSelectedAccount.type)
                .withValue(RawContacts.ACCOUNT_NAME, mSelectedAccount.name).build());
      String sourceId = getGroupSourceId();
      // Without a matching group, the contact gets no group membership row.
      if (sourceId != null) {
    	  ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
    		        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
    		        .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
    		        .withValue(GroupMembership.GROUP_SOURCE_ID, sourceId).build());
        }
    } else {
      ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
          .withValue(RawContacts.ACCOUNT_TYPE, null)
          .withValue(RawContacts.ACCOUNT_NAME, null).build());
    }

    // The display name is stored trimmed.
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, name.trim()).build());

    for (int i = 0; i < mAdapter.getCount(); i++) {
      String addr = mAdapter.getItem(i).trim();
      if (addr.length() == 0) {
        continue;
      }
      addr = ContactUtil.formatAddress(this, addr);
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
              .withValueBackReference(Data.RAW_CONTACT_ID, 0)
              .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
              .withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
              .withValue(Im.CUSTOM_PROTOCOL, "KeyTone")
              .withValue(Im.DATA, "kiwi:" + addr).build());
    }

    try {
      // Failure is silent; the toast appears only after the batch succeeds.
      getContentResolver().applyBatch("com.android.contacts", ops);

      Toast.makeText(getApplicationContext(), getString(R.string.contactCreated),
          Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
    	return;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

}
