/*
 * Shows a single call-history entry whose details arrive as intent extras. It turns the call type
 * into an icon and label, shows the time and a formatted duration, and starts a photo lookup for
 * the address. Buttons call back through MainTabView, open message composition, or open the
 * contact editor. If the entry has no contact key, a further button opens the system contact
 * picker, and the picked contact is opened in the editor together with this address. onPause
 * cancels the photo lookup.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class CallRecordView extends Activity {
	private TextView mContactName;
	private ImageView mContactPhoto;
	private ImageView mCallTypeImage;
	private TextView mCallType;
	private TextView mCallTime;
	private TextView mCallDuration;
	private Button mCallButton;
	private Button mSendMsgButton;
	private Button mAddOrEditButton;
	private Button mAddToExistingButton;
	private Context mContext;
	private Bundle mCallRecord;

	/**
	 * This request code identifies the contact-picker result in onActivityResult.
	 */
	private static final int CONTACT_PICK_RESULT = 1;
	private ContactQueryTask mContactQueryTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_record_view);
		setTitle(getString(R.string.tabRecent));

		this.mContext = this;
		mContactPhoto = (ImageView) findViewById(R.id.callRecordPhoto);
		mContactName = (TextView) findViewById(R.id.callRecordName);
		mCallTypeImage = (ImageView) findViewById(R.id.callTypeImage);
		mCallType = (TextView) findViewById(R.id.callType);
		mCallTime = (TextView) findViewById(R.id.callTime);
		mCallDuration = (TextView) findViewById(R.id.callDuration);
		mCallButton = (Button) findViewById(R.id.callButton);
		mSendMsgButton = (Button) findViewById(R.id.sendMsgButton);
		mAddOrEditButton = (Button) findViewById(R.id.addOrEditButton);
		mAddToExistingButton = (Button) findViewById(R.id.addExistingButton);

		// The starting intent must carry extras; every field below is read from this bundle.
		mCallRecord = getIntent().getExtras();
		final String contactDisplayName = mCallRecord.getString("callName");
		final String contactAddress = mCallRecord.getString("callAddress");
		final String contactKey = mCallRecord.getString("contactKey");

		// Decode the call record data.
		int callIcon;
		String callTypeStr;
		// Bundle.getInt returns 0 for a missing key, which equals CALL_TYPE_INCOMING. Any value
		// other than 0, 1 or 2 shows no icon and an empty label.
		switch (mCallRecord.getInt("callType")) {
		case CallRecordData.CALL_TYPE_INCOMING:
			callIcon = R.drawable.sym_call_incoming;
			callTypeStr = getString(R.string.callIncoming);
			break;
		case CallRecordData.CALL_TYPE_OUTGOING:
			callIcon = R.drawable.sym_call_outgoing;
			callTypeStr = getString(R.string.callOutgoing);
			break;
		case CallRecordData.CALL_TYPE_MISSED:
			callIcon = R.drawable.sym_call_missed;
			callTypeStr = getString(R.string.callMissed);
			break;
		default:
			callIcon = 0;
			callTypeStr = "";
			break;
		}

		// The value is epoch milliseconds; a missing key gives 0.
		Date callTime = new Date(mCallRecord.getLong("callTime"));
		long callDuration = mCallRecord.getLong("callDuration");

		// Set the UI values.
		if ((null != contactDisplayName) && (contactDisplayName.length() > 0)) {
			mContactName.setText(contactDisplayName);
		} else {
			mContactName.setText(contactAddress);
		}

		// Fetch the contact photo.
		mContactQueryTask = ContactQueryTask.createTask(this, null,
				contactAddress, false, mContactPhoto, 0, false);

		mCallTypeImage.setImageResource(callIcon);
		mCallType.setText(callTypeStr);
		mCallTime.setText(Utils.getDateTime(callTime));
		mCallDuration.setText(durationFormatter(callDuration));

		// Initialize the button handlers.
		mCallButton.setTag(contactAddress);
		mCallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(mContext,
						MainTabView.class);
				intent.setAction("com.melletra.keywe.ACTION_CALL");
				// For example, address 1234 gives the URI "tel:kiwi:1234".
				intent.setData(Uri.parse("tel:" + "kiwi:" + v.getTag()));
				startActivity(intent);
				// This screen finishes once it hands off, so going back does not return to it.
				finish();
			}
		});

		mSendMsgButton.setTag(contactAddress);
		mSendMsgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(
						"com.melletra.keywe.MessageComposeView.sendto");

				intent.putExtra("com.melletra.keywe.MessageComposeView.sendto",
						(String) v.getTag());

				startActivity(intent);
				finish();
			}
		});

		// If this is an existing contact, display the contact information.
		// Otherwise, display a UI to allow creating a contact.
		if ((contactKey == null) || (contactKey.length() == 0)) {
			mAddOrEditButton.setText(getString(R.string.buttonCreateContact));
			mAddOrEditButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent("com.melletra.keywe."
							+ "ContactEditor");

					intent.putExtra("ContactNewAddress", contactAddress);

					startActivity(intent);
					finish();
				}
			});

			mAddToExistingButton.setVisibility(View.VISIBLE);
			mAddToExistingButton.setText(getString(R.string.buttonAddToContact));
			mAddToExistingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);

					// The picked contact is handled in onActivityResult under CONTACT_PICK_RESULT.
					startActivityForResult(intent, CONTACT_PICK_RESULT);
				}
			});
		} else {
			mAddOrEditButton.setText(getString(R.string.buttonEditContact));
			mAddOrEditButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent("com.melletra.keywe."
							+ "ContactEditor");

					intent.putExtra("ContactKey", contactKey);
					intent.putExtra("ContactDisplayName", contactDisplayName);

					startActivity(intent);
					finish();
				}
			});

			mAddToExistingButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, and the screen stays open.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case CONTACT_PICK_RESULT:
				// getContactInfo returns null when the URI is null or matches no row; in that case
				// nothing is started.
				String contactInfo[] = getContactInfo(data.getData());
				if (contactInfo != null) {
					final Intent intent = new Intent("com.melletra.keywe."
							+ "ContactEditor");

					intent.putExtra("ContactKey", contactInfo[0]);
					intent.putExtra("ContactDisplayName", contactInfo[1]);
					// The call's address is passed along so the editor can add it to the picked
					// contact.
					intent.putExtra("ContactNewAddress",
							mCallRecord.getString("callAddress"));

					startActivity(intent);
					finish();
				}
				break;
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mContactPhoto = null;
		// mContactPhoto is nulled before the task is cancelled; cancel(true) also allows
		// interrupting the task if it is running.
		mContactQueryTask.cancel(true);
	}

	/**
	 * Query the contacts handler to get contact information.
	 * 
	 * @param contactUri
	 *            contact URI to be used when querying
	 * @return String[0] is lookup key. String[1] is display name.
	 */
	private String[] getContactInfo(Uri contactUri) {
		String result[] = null;

		if (null != contactUri) {
			Cursor cursor = null;
			try {
				// The projection's order fixes column 0 as the lookup key and column 1 as the
				// display name, matching the indexes read below.
				cursor = getContentResolver()
						.query(contactUri,
								new String[] { ContactsContract.Contacts.LOOKUP_KEY,
										ContactsContract.Contacts.DISPLAY_NAME },
								null, null, null);
				// Only the first matching row is used.
				if ((cursor != null) && (cursor.moveToFirst())) {
					result = new String[2];
					result[0] = cursor.getString(0);
					result[1] = cursor.getString(1);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	private String durationFormatter(long duration) {
		// For example, 125 seconds gives 2 minutes and 5 seconds with plural units. Plurals are
		// chosen only above 1, so 0 and 1 both use the singular word.
		long minutes = duration / 60;
		long seconds = duration % 60;

		return String.format(getString(R.string.timeFmtCallDuration), minutes,
				(minutes > 1) ? getString(R.string.timeMinutes)
						: getString(R.string.timeMinute), seconds,
				(seconds > 1) ? getString(R.string.timeSeconds)
						: getString(R.string.timeSecond));
	}
}
