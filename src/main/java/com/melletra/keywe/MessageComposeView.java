package com.melletra.keywe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melletra.keywelib.MessageInfo;
import com.melletra.keywelib.UIEventID;

public class MessageComposeView extends Activity {

	private static final int CONTACT_PICK_RESULT = 1;
	private static final int ATTACHMENT_RESULT = 2;
	
	private Context mContext;
	private EditText mAddress;
	private SpanEditText mMsgBody;
	private Button mSendButton;
	private Button mAddressPicker;
	private ImageButton mBackButton;
	private ImageButton mAttachButton;
	private ServiceMessenger mServiceMessenger;
	private int mScreenWidth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_compose_view);

        mContext = this;

        mAddress = (EditText) findViewById(R.id.address);
		mAddressPicker = (Button) findViewById(R.id.addressPicker);
        mMsgBody = (SpanEditText) findViewById(R.id.messageBody);
		mSendButton = (Button) findViewById(R.id.sendButton);
        mBackButton = (ImageButton) findViewById(R.id.msgBackButton);
		mAttachButton = (ImageButton) findViewById(R.id.attachButton);
        
		mAddress.setHint(Utils.getAddressHint(this));
        
		mServiceMessenger = ServiceMessenger.getInstance(this);
		
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();

		
		mAddressPicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent contactPick = new Intent("com.melletra.keywe.ContactView.pick");
				startActivityForResult(contactPick, CONTACT_PICK_RESULT);
			}
		});
		
		MessageMedia.createAttachmentMenu(this, ATTACHMENT_RESULT, mAttachButton);

        mBackButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		MessageComposeView.this.onBackPressed ();
        	}
        });
        
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Editable messageText = mMsgBody.getText();
				String fromUrl = ContactUtil.formatAddress(mContext, mAddress.getText().toString());
				AccountData ad = AccountData.getInstance(mContext);

				if (ad.noAccount()) {
					Utils.showErrorDialog(mContext, getString(R.string.alertCannotSendTitle), getString(R.string.alertCannotSend));
				}
				else if (fromUrl == null || fromUrl.length() == 0) {
					// no address, nothing to do
				}
				else if (messageText == null || messageText.length() == 0) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.alertMsgEmpty),
							Toast.LENGTH_SHORT)
							.show();
				}    		
				else {
					String attachments = mMsgBody.getAttachmentString();
					MessageInfo msgInfo = new MessageInfo(Settings.getNewMsgId(mContext), fromUrl, messageText.toString(), attachments);
					mServiceMessenger.onUIEvent(UIEventID.e_UI_SendMessage, msgInfo);

					// clear any attachments in the view
					mMsgBody.clearAttachments();
					
					// add contact to Keywe contacts if it's not already there
					ContactUtil.addKiwiContacts(mContext.getContentResolver(), new String[] {fromUrl});

					// lookup and pass the contact name to the detail view.
					String contactName = null;
					String key = null;
					Cursor contacts = ContactUtil.getContactFromSipAddress(getContentResolver(), fromUrl);
					if (contacts != null) {
						if (contacts.moveToFirst()) {
							contactName = contacts.getString(contacts.getColumnIndex(Contacts.DISPLAY_NAME));
							key = contacts.getString(contacts.getColumnIndex(Contacts.LOOKUP_KEY)); 
						}

						contacts.close();
					}

					Intent i = new Intent("com.melletra.keywe.MessageDetailView");
					Bundle urlInfo = new Bundle();
					urlInfo.putString("fromUrl", fromUrl);
					urlInfo.putString("name",  contactName != null ? contactName : fromUrl);
					urlInfo.putString("contactKey",  key);
					i.putExtras(urlInfo);
					startActivity(i);
					
					finish();
				}
			}
		});
		
		Intent intent = getIntent();
		if (null != intent) {
			String action = intent.getAction();
			if (null != action && action.equals("com.melletra.keywe.MessageComposeView.sendto")) {
				mAddress.setText(intent.getStringExtra("com.melletra.keywe.MessageComposeView.sendto"));
			}
			
			Bundle extras = intent.getExtras();
			if (null != extras) {
				String text = extras.getString("text");
				String attachments = extras.getString("attachments");
				
				if (null != text && null != attachments) {
					mMsgBody.setTextAndAttachment(text, attachments, mScreenWidth / 2);
				}
			}
		}

		mAddress.requestFocus();
		mAddress.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(mAddress, 0);
			}
		},200);
    }
	

	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			
			if (CONTACT_PICK_RESULT == requestCode) {
				if (null != data) {
					String url = data.getStringExtra("com.melletra.keywe.ContactView.pick");
					mAddress.setText(url);
					mMsgBody.post(new Runnable() {
						public void run() {
							mMsgBody.requestFocus();
						}
					});
				}
			}
			else if (ATTACHMENT_RESULT == requestCode) {
				mMsgBody.setAttachment(data, mScreenWidth / 2);
			}
		}
	}
	
	public void onResume(){
		super.onResume();
		mServiceMessenger.msgToService(ServiceMessenger.TYPE_RESET_MISSED_IM, null);
    }
     
	protected void onDestroy () {
		super.onDestroy();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
