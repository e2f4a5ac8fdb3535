/*
 * Runs the call screen: an address field, a call button, a status line with a progress bar, and a
 * refresh button. The activity binds to a background service through ServiceMessenger and hands it
 * mMessenger. Messages coming back through mMessenger change the UI according to each UIViewState,
 * show status text, or raise a certificate-revoked alert. User actions go back to the service as
 * UI events that carry a CallInfo. These actions are button clicks, launching intents and
 * setCalleeAddress. The activity must be hosted by a MainTabView, which it uses to switch tabs and
 * to finish the host.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.keywelib.CallInfo;
import com.melletra.keywelib.CallerInfo;
import com.melletra.keywelib.InCallInfo;
import com.melletra.keywelib.UIEventID;
import com.melletra.keywelib.UIViewState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainViewController extends Activity implements
		ServiceMessenger.OnServiceConnectedListener {

	/**
	 * Message codes for communication between this UI and the service
	 */
	public static final int MSG_SET_STATE = 0;
	public static final int MSG_SHOW_STATUS = 1;
	public static final int MSG_CONTROL_MEDIA = 2;
	public static final int MSG_SET_RECEIVER = 3;
	public static final int MSG_CERT_REVOKED = 4;

	/**
	 * View tag keys used on the call button
	 */
	private final static int TAG_BUTTON_CLICKED = R.xml.button_call_hangup;
	/**
	 * Both tag keys reuse R.xml resource IDs because View.setTag(int, Object) rejects keys that
	 * are not application resource IDs. The two keys must stay distinct so setButtonState can read
	 * the stored state back.
	 */
	private final static int TAG_BUTTON_STATE = R.xml.button_call_call;
	private Context mContext;

	private EditText mCalleeAddress;
	private Button mCallButton;
	private TextView mStatus;
	private TextView mTitle;
	private ProgressBar mProgressBar;
	private Button mGetAcctButton;
	private Button mRefreshButton;

	/**
	 * Holds the last state received through MSG_SET_STATE. mRefreshRunnable reads it to check
	 * whether registration is still pending.
	 */
	private UIViewState mCurrentState;

	/**
	 * The Handler is created while the activity is constructed, so it uses the main thread's
	 * looper and can touch views directly.
	 */
	private Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public synchronized void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SET_STATE:
				// Any state change hides the refresh button that mRefreshRunnable may have shown.
				if (mRefreshButton.getVisibility() == View.VISIBLE) {
					mRefreshButton.setVisibility(View.GONE);
				}

				// The type of p.extra depends on the state: String for Ready and Calling,
				// InCallInfo for CallSetup and InCall, and CallerInfo for IncomingCall.
				SetStateParams p = (SetStateParams) msg.obj;
				mCurrentState = p.state;
				switch (p.state) {
				case e_View_Registering:
					// mInCallSet records that the in-call dialog was shown. A later Ready state
					// uses it to know that a call ended.
					mInCallSet = false;
					mProgressBar.setVisibility(View.VISIBLE);
					mStatus.setText(getString(R.string.viewRegistering));
					setButtonState(mCallButton, ButtonState.E_BUTTON_NOACCOUNT);
					removeDialog(DIALOG_INCOMING_CALL);
					// After 15 * 1000 = 15000 ms the runnable shows the refresh button, but only
					// if the state is still Registering. Earlier posts are not removed, so
					// repeated Registering states queue several checks.
					mRefreshHandler.postDelayed(mRefreshRunnable, 15 * 1000);
					break;
				case e_View_NoAccount:
					mInCallSet = false;
					mProgressBar.setVisibility(View.GONE);
					mStatus.setText(getString(R.string.viewNoAccount));
					setButtonState(mCallButton, ButtonState.E_BUTTON_NOACCOUNT);
					removeDialog(DIALOG_INCOMING_CALL);
					removeDialog(DIALOG_IN_CALL);
					break;
				case e_View_NoConnectivity:
					mInCallSet = false;
					mProgressBar.setVisibility(View.GONE);
					mStatus.setText(getString(R.string.viewNoConnectivity));
					setButtonState(mCallButton, ButtonState.E_BUTTON_NOACCOUNT);
					removeDialog(DIALOG_INCOMING_CALL);
					removeDialog(DIALOG_IN_CALL);
					break;
				case e_View_Ready: {
					mProgressBar.setVisibility(View.GONE);
					// A Ready state that follows InCall plays the end-call sound once, then clears
					// the flag so a second Ready stays silent.
					if (mInCallSet) {
						SoundPlayer.playSound(getApplicationContext(),
								R.raw.endcall, false);
						mInCallSet = false;
					}
					String secondaryAccountId = (String) p.extra;
					mStatus.setText(String.format(
							getString(R.string.viewReady),
							secondaryAccountId));
					setButtonState(mCallButton, ButtonState.E_BUTTON_CALL);
					removeDialog(DIALOG_INCOMING_CALL);
					removeDialog(DIALOG_IN_CALL);
					mCalleeAddress.setHint(Utils.getAddressHint(mContext));
					// When MainTabView was launched by the service, reaching Ready closes the
					// whole tab host.
					if (MainTabView.mIsStartedFromService) {
						MainViewController.this.getMainTabActivity().finish();
					}
				}
					break;
				case e_View_ConnectionCheck:
					mProgressBar.setVisibility(View.VISIBLE);
					mStatus.setText(getString(R.string.viewConnectionCheck));
					// The hangup look lets the user cancel a call while it is still being set up.
					setButtonState(mCallButton, ButtonState.E_BUTTON_HANGUP);
					removeDialog(DIALOG_INCOMING_CALL);
					break;
				case e_View_Calling: {
					mProgressBar.setVisibility(View.VISIBLE);
					String calleeId = (String) p.extra;
					mStatus.setText(String.format(
							getString(R.string.viewCalling),
							calleeId));
					setButtonState(mCallButton, ButtonState.E_BUTTON_HANGUP);
				}
					break;
				case e_View_CallSetup: {
					mProgressBar.setVisibility(View.VISIBLE);
					InCallInfo info = (InCallInfo) p.extra;
					// A null InCallInfo shows "Unknown" instead of failing.
					String callerName = (info != null)
							? info.getCallerName() : "Unknown";
					mStatus.setText(String.format(
							getString(R.string.viewCallSetup),
							callerName));
					removeDialog(DIALOG_INCOMING_CALL);
					removeDialog(DIALOG_IN_CALL);
				}
					break;
				case e_View_InCall: {
					mInCallSet = true;
					removeDialog(DIALOG_INCOMING_CALL);
					InCallInfo info = (InCallInfo) p.extra;
					// showInCallDialog dereferences info, so this state needs a non-null
					// InCallInfo.
					showInCallDialog(info);
				}
					break;
				case e_View_IncomingCall: {
					// showIncomingCallDialog reads the caller address, so info must not be null
					// here.
					CallerInfo info = (CallerInfo) p.extra;
					setButtonState(mCallButton, ButtonState.E_BUTTON_HANGUP);
					showIncomingCallDialog(info);
				}
					break;

				}
				break;
			case MSG_SHOW_STATUS: {
				String str = null;
				ShowStatusParams status = (ShowStatusParams) msg.obj;
				// If the format is null or empty, no text is built: the progress bar is hidden and
				// mStatus keeps its previous text.
				if ((status.format != null) && (status.format.length() != 0)) {
					str = String.format(status.format, status.args);
				}

				if (str != null) {
					// Only the "&gt;" entity is turned back into ">"; other entities stay as they
					// are.
					mStatus.setText(str.replaceAll("&gt;", ">"));
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}

				break;

			case MSG_CERT_REVOKED: {
				// The username in msg.obj fills the single format argument of alertCertRevoked.
				String username = (String) msg.obj;
				Utils.messageDialog(
						mContext,
						getString(R.string.alertCertRevokedTitle),
						String.format(
								getString(R.string.alertCertRevoked),
								username), true, false);
			}
				break;
			}
		}
	});

	private ServiceMessenger mServiceMessenger;
	private static final int MENU_SETTINGS = 0;
	private static final int MENU_EXIT = 1;

	private final static int DIALOG_INCOMING_CALL = 0;
	private final static int DIALOG_IN_CALL = 1;

	/**
	 * Set by showSplashScreen and cleared either by dismissSplash or by finish, whichever runs
	 * first.
	 */
	private Dialog mSplashDialog;

	/**
	 * The field is static, so its value is shared across instances and survives this activity
	 * being recreated in the same process.
	 */
	private static boolean mInCallSet = false;
	private InputMethodManager mKeyboardManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_view);

		mTitle = (TextView) findViewById(R.id.secureCall);
		mCallButton = (Button) findViewById(R.id.callButton);
		mCalleeAddress = (EditText) findViewById(R.id.calleeAddress);
		mStatus = (TextView) findViewById(R.id.status);
		mProgressBar = (ProgressBar) findViewById(R.id.mainViewProgress);
		mGetAcctButton = (Button) findViewById(R.id.getAccountButton);
		mRefreshButton = (Button) findViewById(R.id.registrationRefresh);
		
		// Debug builds get a marked title at size 20, which setTextSize reads as scaled pixels.
		if (Utils.isDebugBuild(this)) {
			final float designedTextSize=20;
			mTitle.setText(mTitle.getText() + " (debug build)");
			mTitle.setTextSize(designedTextSize);
		}

		mProgressBar.setVisibility(View.GONE);
		// The button starts disabled and only becomes usable once the service reports a state.
		setButtonState(mCallButton, ButtonState.E_BUTTON_NOACCOUNT);
		mStatus.setText("");

		// This activity is also passed as the OnServiceConnectedListener, so onServiceConnected
		// finishes startup after binding.
		mServiceMessenger = new ServiceMessenger(this, this, mMessenger);
		mGetAcctButton.setBackgroundResource(R.xml.button_get_account);
		mGetAcctButton.setVisibility(View.GONE);

		mKeyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before the event is sent, so it does not cover the
				// status that follows.
				mKeyboardManager.hideSoftInputFromWindow(mCalleeAddress
						.getWindowToken(), 0);

				// One handler serves every button state. The service decides from
				// e_UI_ButtonClicked whether to call or hang up, and the address is sent either
				// way.
				String calleeAddress = mCalleeAddress.getText().toString()
						.trim();
				CallInfo info = new CallInfo();
				info.setCalleeAddress(ContactUtil.formatAddress(mContext,
						calleeAddress));
				// Every call placed from this screen uses encryption level 1.
				info.setEncryptionLevel(1);
				mServiceMessenger.onUIEvent(UIEventID.e_UI_ButtonClicked, info);
			}
		});

		mRefreshButton.setText(getString(R.string.buttonRefresh));
		mRefreshButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_refresh, 0, 0, 0);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the refresh button for the progress bar, then reports the current Wi-Fi
				// connectivity to the service as a connectivity event.
				mRefreshButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mServiceMessenger.onUIEvent(UIEventID.e_UI_Connectivity,
						Utils.isWifiConnected(mContext));

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unbind message goes out while the connection is still up, before unbindService drops
		// it.
		mServiceMessenger.msgToService(ServiceMessenger.TYPE_MAIN_VIEW_UNBIND, null);
		mServiceMessenger.unbindService();
	}

	/**
	 * Set the callee address in this view, switch to this view and perform the
	 * call
	 * 
	 * @param calleeAddress
	 * @param doCall
	 */
	public void setCalleeAddress(String calleeAddress, boolean doCall) {
		// The field shows the raw address, while the service receives the version produced by
		// ContactUtil.formatAddress.
		mCalleeAddress.setText(calleeAddress);

		getMainTabActivity().switchToTab(MainTabView.TAB_CALL);
		/**
		 * perform the call if needed
		 */
		if (doCall) {
			CallInfo info = new CallInfo();
			info.setCalleeAddress(ContactUtil.formatAddress(mContext,
					calleeAddress));
			info.setEncryptionLevel(1);
			// Programmatic calls use e_UI_ProgramCall rather than the button-click event.
			mServiceMessenger.onUIEvent(UIEventID.e_UI_ProgramCall, info);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS: {
			updatePreferences(Settings.class);
		}
			break;
		case MENU_EXIT: {
			ServiceMessenger.getInstance(this).unbindService();
			mServiceMessenger.msgToService(ServiceMessenger.TYPE_MAIN_VIEW_UNBIND, null);
			// Exit stops the service as well as closing the activity, whereas onDestroy only
			// unbinds.
			mServiceMessenger.stopService();
			finish();
		}
			break;
		}
		return true;
	}

	public void updatePreferences(Class<?> settingClass) {
		Intent intent = new Intent(this, settingClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(intent);
	}

	/**
	 * Runs the delayed splash dismissal. finish removes that callback again.
	 */
	final Handler handler = new Handler();

	Runnable dismissSplash = new Runnable() {
		public void run() {
			if (mSplashDialog != null) {
				mSplashDialog.dismiss();
				mSplashDialog = null;
			}
		}
	};

	@Override
	public void finish() {
		// The pending dismissal is cancelled and the splash is dismissed at once, so no dialog
		// stays attached to a finished activity.
		handler.removeCallbacks(dismissSplash);

		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Create the specified dialog
	 * 
	 * @return dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// An unknown id yields a null dialog.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_INCOMING_CALL:
			// The framework creates each dialog once per id and reuses it on later showDialog
			// calls. removeDialog in the state handler discards this dialog, so the next incoming
			// call creates a new one with fresh arguments.
			dialog = new IncomingCallDialog(this, args);
			break;
		case DIALOG_IN_CALL:
			dialog = new InCallViewController(this, args);
			break;
		}
		return dialog;
	}

	/**
	 * Update the dialog before it is shown
	 * 
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_IN_CALL:
			((InCallViewController) dialog).updateDialog(args);
			break;
		}
	}

	/**
	 * Displays a dialog for the incoming call
	 * 
	 * @param info
	 *            Information about the caller, including the caller address
	 */
	private void showIncomingCallDialog(CallerInfo info) {
		Bundle bundle = new Bundle();
		bundle.putString("callerAddress", info.getCallerAddress());

		showDialog(DIALOG_INCOMING_CALL, bundle);
		// Switches to the call tab so the incoming-call dialog shows over the call screen.
		getMainTabActivity().switchToTab(MainTabView.TAB_CALL);
	}

	/**
	 * Displays an information dialog showing status in the call
	 * 
	 * @param info
	 *            Information about peer name, certificate, cipher, profile
	 */
	private void showInCallDialog(InCallInfo info) {
		Bundle bundle = new Bundle();
		// These keys form the bundle that reaches InCallViewController through onCreateDialog and
		// onPrepareDialog.
		bundle.putString("CALLER", info.getCallerName());
		bundle.putString("CIPHER", info.getCipherName());
		bundle.putString("CODEC", info.getCodecName());
		bundle.putString("PROFILE", info.getProfileName());
		bundle.putByteArray("PEERCERT", info.getPeerCertificate());
		bundle.putInt("PHASE", info.getPhase());
		bundle.putInt("RELAY", info.getRelay());

		// Calling this again while the dialog is already showing runs onPrepareDialog, which
		// updates the existing dialog.
		showDialog(DIALOG_IN_CALL, bundle);
	}

	private enum ButtonState {
		E_BUTTON_CALL, E_BUTTON_HANGUP, E_BUTTON_NOACCOUNT
	};

	private void setButtonState(Button callButton, ButtonState eButtonCallState) {
		// The look changes only when the state changes. The first call sees a null tag, so it
		// always applies, and repeats of the same state leave the pressed state alone.
		if (callButton.getTag(TAG_BUTTON_STATE) != eButtonCallState) {
			callButton.setPressed(false);
			callButton.setTag(TAG_BUTTON_CLICKED, null);
			callButton.setTag(TAG_BUTTON_STATE, eButtonCallState);
			switch (eButtonCallState) {
			case E_BUTTON_CALL:
				callButton.setBackgroundResource(R.xml.button_call_call);
				callButton.setText(getString(R.string.buttonPlaceCall));
				callButton.setClickable(true);
				break;
			case E_BUTTON_HANGUP:
				callButton.setBackgroundResource(R.xml.button_call_hangup);
				callButton.setText(getString(R.string.buttonHangup));
				callButton.setClickable(true);
				break;
			case E_BUTTON_NOACCOUNT:
				callButton.setBackgroundResource(R.xml.button_gray);
				callButton.setText(getString(R.string.buttonCannotCall));
				// While in the no-account state the button ignores clicks, so no event reaches the
				// service.
				callButton.setClickable(false);
				break;
			}
		}
	}

	private void showSplashScreen() {
		// The splash stays up for 4000 ms unless finish runs first.
		final int SPLASH_DISPLAY_LENGTH = 4000;
		mSplashDialog = new Dialog(this, android.R.style.Theme);
		mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSplashDialog.setContentView(R.layout.splashscreen);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		handler.postDelayed(dismissSplash,  SPLASH_DISPLAY_LENGTH);
	}

	/**
	 * get the address from the intent and perform the call
	 * 
	 * @param callIntent
	 *            The intent providing the address field
	 */
	public void handleCallIntent(Intent callIntent) {
		// A null intent is ignored. This happens after onServiceConnected has already consumed the
		// intent.
		if (callIntent == null) {
			return;
		}

		Uri uri = callIntent.getData();
		if ((uri != null) && (uri.getScheme() != null)) {
			String scheme = uri.getScheme();
			if (scheme.equals("imto")) {
				List<String> segments = uri.getPathSegments();
				if (segments != null && !segments.isEmpty()) {
					// use only the first path segment
					uri = Uri.parse(segments.get(0));
				}
			} else if (scheme.equals("tel") || scheme.equals("sip")) {
				// For tel and sip the scheme is dropped. For example, "sip:user@host" becomes
				// "user@host". Other schemes pass through unchanged.
				uri = Uri.parse(uri.getSchemeSpecificPart());
			}

			String CalleeAddress = ContactUtil.getAddressFromUri(uri);
			// If no address can be found, a toast is shown and the activity closes.
			if (CalleeAddress == null) {
				Toast.makeText(this, getString(R.string.addressNotFound), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// remove leading //
			Pattern pattern = Pattern.compile("^//", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(CalleeAddress);
			CalleeAddress = matcher.replaceFirst("");
			setCalleeAddress(CalleeAddress, true);
			// The data is cleared so that handling the same intent again does not place a second
			// call.
			callIntent.setData(null);
		}
	}

	@Override
	public void onServiceConnected() {
		/**
		 * Send initialization event to service to handle any persistent state
		 */
		mServiceMessenger.msgToService(ServiceMessenger.TYPE_MAIN_VIEW_BIND, null);

		// set permanent defaults
		Settings.setDefaults(this);

		// The launching intent is handled only after binding, because setCalleeAddress sends
		// events to the service.
		handleCallIntent(this.getIntent());

		// consume the intent
		this.setIntent(null);

	}

	/**
	 * Shows the refresh button if registration is still in progress after a
	 * delay
	 */
	final Handler mRefreshHandler = new Handler();
	/**
	 * Posted when the Registering state is entered. If the state is still Registering when it
	 * runs, the progress bar is replaced by the refresh button.
	 */
	Runnable mRefreshRunnable = new Runnable() {
		public void run() {
			if (UIViewState.e_View_Registering == mCurrentState) {
				mProgressBar.setVisibility(View.GONE);
				mRefreshButton.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Returns the tab activity hosting this view
	 */
	private MainTabView getMainTabActivity() {
		// getParent must be a MainTabView. If the activity has no parent, this returns null and
		// callers fail on use.
		return (MainTabView) getParent();
	}

}
