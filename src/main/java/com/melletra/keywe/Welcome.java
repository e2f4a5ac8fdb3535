/*
 * Runs the first-run sign-up screen as a flow of steps whose current value is saved and read
 * through Settings.getWelcomeState and setWelcomeState. setScreenState reads the saved step and
 * reconfigures the shared action text, the two buttons, the description, the progress bar and the
 * back button to match it. The sign-up buttons send an account request by SMS (a native call) or
 * by email and move to the check-reply step. The opt-in buttons report the choice to
 * ServiceMessenger, save STEP_DONE and open MainTabView. A preference listener, registered from
 * onResume until onPause, swaps the buttons and the progress bar when the "smIntialized" flag
 * changes.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.UIEventID;

public class Welcome extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Values saved as the welcome step; setScreenState switches on them, and STEP_DONE leaves the
	 * screen as it is.
	 */
	public static final int STEP_SIGNUP = 0;
	public static final int STEP_CHECK_REPLY = 1;
	public static final int STEP_OPTIN = 2;
	public static final int STEP_DONE = 3;
	
	Context 			mContext; 
	
	LinearLayout		mActionButtons;
	RelativeLayout		mActionFrame;
	TextView			mActionText;
	Button 				mLeftButton;
	Button 				mRightButton;

	LinearLayout		mDescriptionFrame;
	TextView			mActionDescription;
	ProgressBar			mProgressBar;
    Button 				mBackButton;
    
    FrameLayout			mWelcomeFrame;
    FrameLayout 		mSurfaceFrame;
    ParticleView		mPTView;

    /**
     * Sign-up destinations, chosen once in onCreate; in the sign-up step an empty email disables
     * the left button, and an empty URI or number disables the right one.
     */
    String 				mEnrollEmail;
    String				mSmsUri;
    String				mSmsNumber;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.welcome);
        
        mContext = this;

// Views within the action frame
        mActionFrame = (RelativeLayout)findViewById(R.id.actionFrame);
        mActionText = (TextView)findViewById(R.id.actionText);
        mActionButtons = (LinearLayout)findViewById(R.id.actionButtons);

        mLeftButton = (Button)findViewById(R.id.buttonLeft);
        mRightButton = (Button)findViewById(R.id.buttonRight);
        
// Views within the description frame
        mDescriptionFrame = (LinearLayout)findViewById(R.id.descriptionFrame);
        mActionDescription = (TextView)findViewById(R.id.actionDescription);
        mBackButton = (Button)findViewById(R.id.buttonBack);
        mProgressBar = (ProgressBar)findViewById(R.id.welcomeProgress);
        
        // Pro builds read the destinations from stored preferences; other builds use string
        // resources and Settings.getSmsServerUri.
        if(Utils.isProVersion(mContext))
        {
        	mEnrollEmail = Settings.getStringPrefValue(mContext, "enrollEmail");
        	mSmsUri = Settings.getStringPrefValue(mContext, "smsUri");
        	mSmsNumber = Settings.getStringPrefValue(mContext, "smsNumber");
        }
        else
        {
        	mEnrollEmail = getString(R.string.acctRequestReceipient);
        	mSmsUri = Settings.getSmsServerUri(mContext);
        	mSmsNumber = getString(R.string.smsRequestRecipient);
        }
        // Goes back from check-reply to the sign-up step; mBackRunnable makes this button visible
        // after the check-reply wait.
        mBackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Settings.setWelcomeState(mContext, STEP_SIGNUP);
			    setScreenState();
			}
        });
        
        // Sets the description frame to a third of the display height in pixels, e.g. a 1920 px
        // display gives 640 px.
        FrameLayout.LayoutParams descLayout = (FrameLayout.LayoutParams)mDescriptionFrame.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        descLayout.height = display.getHeight()/3;
        mDescriptionFrame.setLayoutParams(descLayout);

        // The particle view and hint are added only when the activity is created at the sign-up
        // step; reaching sign-up later through the back button redraws the step but does not add
        // them.
        if(Settings.getWelcomeState(mContext) == STEP_SIGNUP)
        {
        	mWelcomeFrame = (FrameLayout)findViewById(R.id.welcomeFrame);
        	mSurfaceFrame = (FrameLayout)findViewById(R.id.welcomeSurfaceFrame);
        	mPTView = new ParticleView(this, mWelcomeFrame, false);
        	mSurfaceFrame.addView(mPTView);
        	
        	TextView hintView = new TextView(this);
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        	params.gravity = Gravity.CENTER;
        	hintView.setLayoutParams(params);
        	hintView.setText(getString(R.string.ghostModeHint));
        	hintView.setTextSize(25);
        	hintView.setFocusable(false);
        	mSurfaceFrame.addView(hintView);
        }
    }

    @Override
    public void onResume()
    {
    	// The returned instance is not kept; the call is made before the screen is drawn.
    	ServiceMessenger.getInstance(mContext);
    	// Registered before setScreenState so flag changes made after drawing are seen; onPause
    	// removes it, and a change made while paused is picked up by the next setScreenState.
    	PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    	
        setScreenState();
        super.onResume();
    }

    @Override
	protected void onPause()
    {
    	PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    	super.onPause();
	}
    
    private void setScreenState()
    {
    	int state = Settings.getWelcomeState(mContext);
    	
    	// Hidden first; only the sign-up and opt-in cases show it again, and only while
    	// "smIntialized" is false.
    	mProgressBar.setVisibility(View.GONE);

    	switch(state)
    	{
    		case STEP_SIGNUP:
	            mActionText.setText(getString(R.string.signup) + "\n");
	            mActionText.setTextSize(40);
	            mActionButtons.setVisibility(View.VISIBLE);
            
	            mLeftButton.setText(getString(R.string.buttonEmail));
	            mRightButton.setText(getString(R.string.buttonSms));
	            mLeftButton.setTextColor(Color.WHITE);
	            mRightButton.setTextColor(Color.WHITE);
	            mLeftButton.setBackgroundResource(R.xml.button_get_account);
	            mRightButton.setBackgroundResource(R.xml.button_get_account);
	            mLeftButton.setOnClickListener(mClickEmail);
	            mRightButton.setOnClickListener(mClickSMS);
	            
	            mActionDescription.setText(getString(R.string.signupDescription));
	            // Cancels a back-button timer left from an earlier check-reply step and hides the
	            // button that timer would have shown.
	            mBackHandler.removeCallbacks(mBackRunnable);
	            mBackButton.setVisibility(View.GONE);
	    
				// Until the flag is true the progress bar takes the place of the buttons;
				// onSharedPreferenceChanged swaps them back when the flag turns true.
				if(Settings.getBooleanPrefValue(mContext, "smIntialized") == false)
				{
					mActionButtons.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}

        		// Disabled buttons are dimmed to half opacity; the opt-in step enables them again.
        		if(mEnrollEmail.length() == 0)
        		{
        			mLeftButton.setEnabled(false);
        			mLeftButton.setAlpha(0.5f);
        		}
        		if((mSmsUri.length() == 0) || (mSmsNumber.length() == 0))
        		{
        			mRightButton.setEnabled(false);
        			mRightButton.setAlpha(0.5f);
        		}
    			break;
    			
    		case STEP_OPTIN:
	            mActionText.setText(getString(R.string.optIn) + "\n");
	            mActionText.setTextSize(30);
	            mActionButtons.setVisibility(View.VISIBLE);
            
	            mLeftButton.setTextColor(Color.BLACK);
	            mRightButton.setTextColor(Color.WHITE);
	            mLeftButton.setBackgroundResource(R.xml.button_frame);
	            mRightButton.setBackgroundResource(R.xml.button_get_account);
	            mLeftButton.setText(getString(R.string.buttonNo));
	            mRightButton.setText(getString(R.string.buttonYes));
	
	            mLeftButton.setOnClickListener(mClickOptOut);
	            mRightButton.setOnClickListener(mClickOptIn);
	            // The same two Button objects serve every step, so the disabled, dimmed state set
	            // at sign-up must be undone here.
	            mLeftButton.setEnabled(true);
	            mRightButton.setEnabled(true);
	            mLeftButton.setAlpha(1f);
	            mRightButton.setAlpha(1f);
	
	            mActionDescription.setText(getString(R.string.optInDescription));
	            mBackHandler.removeCallbacks(mBackRunnable);
	            mBackButton.setVisibility(View.GONE);
	            
				if(Settings.getBooleanPrefValue(mContext, "smIntialized") == false)
				{
					mActionButtons.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
	    		break;
	    		
    		case STEP_CHECK_REPLY:
    			// getAccount saves 0 for SMS and 1 for email; any value other than 0 is shown as
    			// email.
    			long signupMethod = Settings.getLongPrefValue(mContext, "signupMethod");
    			
    			String messengerId;
	        	if(0L == signupMethod)
	        	{
	        		messengerId = getString(R.string.buttonSms);
	        	}
	        	else
	        	{
	        		messengerId = getString(R.string.buttonEmail);
	        	}
	        	
	            mActionText.setText(String.format(getString(R.string.checkReply), messengerId));
	            mActionText.setTextSize(30);
	            mActionButtons.setVisibility(View.GONE);
	            
	            // With the buttons hidden, their listeners are cleared so they no longer call
	            // getAccount.
	            mLeftButton.setOnClickListener(null);
		        mRightButton.setOnClickListener(null);

		        mActionDescription.setText(getString(R.string.checkReplyDescription));
		        // mBackRunnable shows the back button after 30000 ms (30 s); each call to
		        // setScreenState in this step posts another run.
		        mBackHandler.postDelayed(mBackRunnable, 30000);
    			break;
    			
	    	// Nothing to redraw; setOptInPreference saves this step just before it leaves the
	    	// activity.
	    	case STEP_DONE:
				break;
    	}
    	
    	Display display = getWindowManager().getDefaultDisplay();
    	
		// Position the action frame vertically relative to the display height
		FrameLayout.LayoutParams descriptionParams = (FrameLayout.LayoutParams)mDescriptionFrame.getLayoutParams();
		FrameLayout.LayoutParams actionParams = (FrameLayout.LayoutParams)mActionFrame.getLayoutParams();
	    // A tenth of the display height becomes the top and bottom margin, e.g. 1920 px gives 192
	    // px; the left and right margins are kept.
	    int margin = display.getHeight()/10;
    	actionParams.setMargins(actionParams.leftMargin, margin, actionParams.rightMargin, margin);
	    mActionFrame.setLayoutParams(actionParams);
    }
    
    /**
     * Created with the activity on the main thread, so mBackRunnable runs there and may change
     * views.
     */
    final Handler mBackHandler = new Handler();
    final Runnable mBackRunnable = new Runnable()
    {
        public void run()
        {
        	// The step is checked again because the user may have left check-reply before the 30 s
        	// passed.
        	if(STEP_CHECK_REPLY == Settings.getWelcomeState(mContext))
        	{
        		// Make the back button visible after the timer expires
        		mBackButton.setVisibility(View.VISIBLE);
        	}
        }
    };
    
    /**
     * Sends the choice as setting Constants.mSettingOptInPubDir with value 1 (yes) or 0 (no),
     * saves STEP_DONE, then opens MainTabView in a new task and finishes this activity.
     */
    private void setOptInPreference(boolean useOptIn)
    {
        SettingInfo si = new SettingInfo();
    	si.setId(Constants.mSettingOptInPubDir);
    	si.setIntValue(useOptIn ? 1 : 0);

    	ServiceMessenger.getInstance(mContext).onUIEvent(UIEventID.e_UI_SettingsChanged, si);
    	Settings.setWelcomeState(mContext, STEP_DONE);
    	
		// Bring up the main tab view
		Intent intent = new Intent(mContext, MainTabView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    	Welcome.this.finish();
    	
    }
    
    /**
     * Builds an account request and hands it to SMS or email; the method and STEP_CHECK_REPLY are
     * saved only after a request exists.
     */
    private void getAccount(boolean useSMS)
    {
    	AccountRequestGenerator reqGen = new AccountRequestGenerator(this);
		byte reqArray[] = reqGen.generateRequest();
		if (reqArray == null)
		{
			// No request goes out without a saved key, and the user stays at sign-up.
			Utils.showErrorDialog(mContext, getString(R.string.alertAcctSetupErrorTitle),
					getString(R.string.alertAcctSetupError2));
			return;
		}

	    if(useSMS == true)
	    {
	    	// For SMS the raw request is first encoded to text by Utils.encodeCsr; that text and
	    	// the server URI reach the native sender as bytes in the platform default charset.
	    	String acctRequest = Utils.encodeCsr(reqArray);
	    	byte[] acctRequestBytes = acctRequest.getBytes();

	    	sendSmsAccountRequest(null, mSmsUri.getBytes(), acctRequestBytes);
	    	Settings.setLongPrefValue(mContext, "signupMethod", 0L);
	    }
	    else
	    {
    		// Email carries the raw request bytes as the attachment AccountRequest.kwr, addressed
    		// to mEnrollEmail.
    		Utils.sendEmailWithInlineAttachment(mContext, new String[] {mEnrollEmail},
	    			getString(R.string.acctRequestSubject), getString(R.string.acctRequestBody),
					"AccountRequest.kwr", reqArray);
    		Settings.setLongPrefValue(mContext, "signupMethod", 1L);
	    }
	    // Redrawing at STEP_CHECK_REPLY hides the buttons and starts the back-button timer.
	    Settings.setWelcomeState(mContext, STEP_CHECK_REPLY); 
	    setScreenState();
    }
    
    /**
     * Left button at sign-up.
     */
    View.OnClickListener mClickEmail = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			getAccount(false);
		}
    };
    
    /**
     * Right button at sign-up.
     */
    View.OnClickListener mClickSMS = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			getAccount(true);
		}
    };
    
    /**
     * Right ("yes") button at opt-in.
     */
    View.OnClickListener mClickOptIn = new View.OnClickListener(){
    	@Override
		public void onClick(View v)
		{
			setOptInPreference(true);
		}
    };
    
    /**
     * Left ("no") button at opt-in.
     */
    View.OnClickListener mClickOptOut = new View.OnClickListener(){
    	@Override
		public void onClick(View v)
		{
			setOptInPreference(false);
		}
    };
    
    /**
     * Only the "smIntialized" key is handled. isShown is true only for a view that is attached and
     * visible along with its ancestors, so at STEP_CHECK_REPLY, where the buttons and the progress
     * bar are both gone, neither branch runs.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	if(key.equals("smIntialized"))
    	{
    	    if((mProgressBar.isShown()) && 
    	    	 (Settings.getBooleanPrefValue(mContext, "smIntialized") == true))
    	    {
    	    	mActionButtons.setVisibility(View.VISIBLE);
    	    	mProgressBar.setVisibility(View.GONE);
    	    }
    	    else if((mActionButtons.isShown()) &&
    	    		 (Settings.getBooleanPrefValue(mContext, "smIntialized") == false))
    	    {
    	    	mActionButtons.setVisibility(View.GONE);
    	    	mProgressBar.setVisibility(View.VISIBLE);
    	    }
    	}
    }
    
    /**
     * Native SMS sender; getAccount passes a null context, the server URI bytes and the encoded
     * request bytes.
     */
    private native void sendSmsAccountRequest(Object context, byte[] smsUri, byte[] request);
}
