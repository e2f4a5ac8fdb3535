/*
 * Screen where the user enters a startup code to enroll, moving to MainTabView once enrollment
 * succeeds. The code goes out through a native call, and the result comes back as shared
 * preference values. smIntialized decides whether the send button or a progress bar shows, and a
 * true enrollReady opens the main screen and finishes this activity. The listener is registered
 * only between onResume and onPause, so onResume repeats both checks to catch changes made while
 * paused. onResume also obtains the ServiceMessenger singleton, whose first creation starts and
 * binds the service.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class ProvisionView extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	Button mSendButton;
	EditText mStartupCode;
	ProgressBar mProgressBar;
	Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.provision_view);
		
		mContext = this;
		mStartupCode = (EditText)findViewById(R.id.startupCodeEditText);
		mSendButton = (Button)findViewById(R.id.buttonSendCode);
		mProgressBar = (ProgressBar)findViewById(R.id.provisionProgress);
		
		mSendButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is appended as is after a slash to the provisionUri resource;
				// getBytes uses the platform default charset.
				String uri = getString(R.string.provisionUri)+"/"+mStartupCode.getText().toString();
				String filesDir = mContext.getFilesDir().toString();
				String loc = filesDir+"/logo";
				// The service argument is null; the native side gets the URI and a logo path in
				// the app's files directory.
				sendProvisionRequest(null, uri.getBytes(), loc.getBytes());
				mSendButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				// Clearing enrollReady first means the next write of that key is read as this
				// request's outcome.
				Settings.removePreference(mContext, "enrollReady");
			}
		});
		
		mStartupCode.requestFocus();
		mStartupCode.postDelayed(new Runnable() {
			   @Override public void run() {
			      InputMethodManager keyboard = (InputMethodManager) ProvisionView.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			      keyboard.showSoftInput(mStartupCode, 0);    
			   }
			}, 200);		
	}
	
	@Override
	public void onResume() {
		ServiceMessenger.getInstance(mContext);
		PreferenceManager.getDefaultSharedPreferences(this)
        	.registerOnSharedPreferenceChangeListener(this);	
		
		// Until the service reports initialization, the button stays hidden and the progress bar
		// shows.
		if (Settings.getBooleanPrefValue(mContext, "smIntialized")) {
			mSendButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
		else {
			mSendButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		boolean ready = Settings.getBooleanPrefValue(mContext, "enrollReady");
		if (ready) {
			Intent mainView = new Intent(mContext, MainTabView.class);
			mainView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(mainView);
		    finish();
		}		
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this)
    		.unregisterOnSharedPreferenceChangeListener(this);		
		super.onPause();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each branch toggles only when the visible widget disagrees with the stored value, so
		// repeated notifications of the same value do nothing.
		if (key.equals("smIntialized") ) {

			if (mProgressBar.isShown() && 
					Settings.getBooleanPrefValue(mContext, "smIntialized")) {
				mSendButton.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
			else if (mSendButton.isShown() &&
					(!Settings.getBooleanPrefValue(mContext, "smIntialized"))) {
				mSendButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
		else if (key.equals("enrollReady")) {
			
			// Removing a key also notifies listeners; this check skips that case, such as the
			// removal made on click.
			if (Settings.exist(mContext, "enrollReady")) {
				boolean ready = Settings.getBooleanPrefValue(mContext, "enrollReady");
				
				if (ready) {
					// enroll success
					Intent mainView = new Intent(mContext, MainTabView.class);
					mainView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivity(mainView);
				    finish();
				}
				else {
					// A stored false means enrollment failed, so the button returns and the code
					// can be sent again.
					mSendButton.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Implemented natively; the library providing it must be loaded before the button is pressed,
	 * or the call throws UnsatisfiedLinkError.
	 */
	private native void sendProvisionRequest(Object service, byte[] appuri, byte[] logo);
}
