/*
 * Hosts a five-tab screen for calls, messages, contacts, history and settings, with each tab
 * running its own activity inside the TabHost. onCreate builds the tabs and hands the launch
 * intent's data to the call tab. It then picks a tab from the launch action, and onNewIntent
 * repeats that routing for later intents. onResume shows a blocking access dialog, opens
 * provisioning, or checks signup state and may redirect to the welcome flow. theInstance and
 * mViewIsVisible are set in onResume and cleared in onPause, so updateTabBadge can redraw a tab
 * from outside only while this screen is showing.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class MainTabView extends TabActivity {
	/**
	 * These indices follow the order the tabs are added in onCreate. The settings tab, added
	 * fifth, is index 4 and has no constant.
	 */
	public static final int TAB_CALL = 0;
	public static final int TAB_MESSAGE = 1;
	public static final int TAB_CONTACT = 2;
	public static final int TAB_HISTORY = 3;
	
	/**
	 * Non-null only between onResume and onPause (also cleared in onDestroy), so updateTabBadge
	 * never reaches a paused screen through it.
	 */
	private static MainTabView theInstance = null;
	
	/**
	 * Set to true when an intent carries the incoming-call action, and reset at the start of each
	 * onCreate.
	 */
	public static boolean mIsStartedFromService = false;		
	
	public static boolean mViewIsVisible = false;
	public Context mContext;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mContext = this;
        
        ServiceMessenger.getInstance(this);
        
        mIsStartedFromService = false;
        
        Resources res = getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent = getIntent();
        Intent tabIntent;  // Reusable Intent for each tab
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        tabIntent = new Intent().setClass(this, MainViewController.class);
        // Moves the launch URI onto the call tab's intent and clears it on the activity's own
        // intent, so later reads of getIntent() no longer carry that data.
        if (intent != null) {
        	tabIntent.setData(intent.getData());
        	intent.setData(null);
        }

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("call").setIndicator(getString(R.string.tabCall),
        				  SimpleImageCache.get(res, R.xml.ic_tab_call))
                      .setContent(tabIntent);
        tabHost.addTab(spec);
 
        tabIntent = new Intent().setClass(this, MessageView.class);
        spec = tabHost.newTabSpec("message").setIndicator(getString(R.string.tabMessage),
                          SimpleImageCache.get(res, R.xml.ic_tab_message))
                      .setContent(tabIntent);
        tabHost.addTab(spec);
        
        // Do the same for the other tabs
        tabIntent = new Intent().setClass(this, ContactView.class);
        spec = tabHost.newTabSpec("contacts").setIndicator(getString(R.string.tabContact),
                          SimpleImageCache.get(res, R.xml.ic_tab_contacts))
                      .setContent(tabIntent);
        tabHost.addTab(spec);

        tabIntent = new Intent().setClass(this, HistoryView.class);
        spec = tabHost.newTabSpec("recent").setIndicator(getString(R.string.tabRecent),
                          SimpleImageCache.get(res, R.xml.ic_tab_recent))
                      .setContent(tabIntent);
        tabHost.addTab(spec);
 
        tabIntent = new Intent().setClass(this, Settings.class);
        spec = tabHost.newTabSpec("settings").setIndicator(getString(R.string.tabSettings),
        				  SimpleImageCache.get(res, R.xml.ic_tab_settings))
                      .setContent(tabIntent);
        tabHost.addTab(spec);
        
        // restore the last active tab
        int tab = TAB_CALL;
        if (savedInstanceState != null) {
        	tab = savedInstanceState.getInt("activeTab");
        }
        tabHost.setCurrentTab(tab);
        setColor(tabHost);
        // Re-run on every change because setColor repaints all tabs based on which one is current.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setColor(getTabHost());
			}	
        });
        
        switchToTab(MainTabView.TAB_MESSAGE);
        
       	if (intent != null) {
        	String action = intent.getAction();
        	if ("com.melletra.keywe.ACTION_MISSED_CALL".equals(action)) {
        		// go to HistoryTab
        		switchToTab(MainTabView.TAB_HISTORY);
        	} else if ("com.melletra.keywe.ACTION_MISSED_IM".equals(action)) {
        		// go to MessageTab
        		switchToTab(MainTabView.TAB_MESSAGE);
        	} else if ("com.melletra.keywe.ACTION_INCOMING_CALL".equals(action)){
        		// An incoming-call launch keeps the message tab and only records its origin in the
        		// static flag.
        		mIsStartedFromService = true;
        	}
        }
    }
	
	@Override
    public void onSaveInstanceState(Bundle icicle) {
		// Written under the same key that onCreate reads back from savedInstanceState.
		icicle.putInt("activeTab", getTabHost().getCurrentTab());
        super.onSaveInstanceState(icicle);
    }
	
	@Override
    public void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

	/**
	 * Resets every indicator to a transparent background and gray title, then gives only the
	 * current tab bg_tab and a white title. Each indicator must contain a TextView with
	 * android.R.id.title, or the cast result is null and setTextColor throws.
	 */
	public static void setColor(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View tab = tabHost.getTabWidget().getChildAt(i);
			tab.setBackgroundColor(Color.TRANSPARENT);
			TextView tabText = (TextView)tab.findViewById(android.R.id.title);
			tabText.setTextColor(Color.GRAY);
		}
		tabHost.getCurrentTabView().setBackgroundResource(R.drawable.bg_tab);
		TextView tabText = (TextView)tabHost.getCurrentTabView().findViewById(android.R.id.title);
		tabText.setTextColor(Color.WHITE);
	}
	
	public void switchToTab(int tabIndex) {
		getTabHost().setCurrentTab(tabIndex);
	}

	public void onNewIntent(Intent intent) {
		if (intent != null) {
        	String action = intent.getAction();
        	if ("com.melletra.keywe.ACTION_MISSED_CALL".equals(action)) {
        		// go to HistoryTab
        		switchToTab(MainTabView.TAB_HISTORY);
        	} else if ("com.melletra.keywe.ACTION_MISSED_IM".equals(action)) {
        		// go to MessageTab
        		switchToTab(MainTabView.TAB_MESSAGE);
        	} else if ("com.melletra.keywe.ACTION_INCOMING_CALL".equals(action)){
        		mIsStartedFromService = true;
        	} else {
        		// Any other action goes to the call tab's activity, found by the "call" tag given
        		// to its TabSpec in onCreate.
        		MainViewController mainView = (MainViewController) (this.getLocalActivityManager().getActivity("call"));
        		mainView.handleCallIntent(intent);
        	}
        }		
	}
	
	public void setMainViewAddress(String callee) {
		MainViewController mainView = (MainViewController) (this.getLocalActivityManager().getActivity("call"));
		mainView.setCalleeAddress(callee, false);
	}

	public void onResume() {
		String ksAccessMsg = null;
		Intent intent = getIntent();
		if (intent != null) {
			ksAccessMsg = intent.getStringExtra("ksAccessMsg");
		}
		// Checked in order: an access message wins, then provisioning for a pro build with no
		// account and enrollReady unset, then the signup check. The extra comes from getIntent(),
		// which onNewIntent does not replace.
		if (ksAccessMsg != null) {
			showBadAccessDialog(ksAccessMsg);
		} else if (Utils.isProVersion(this) && AccountData.getInstance(this).noAccount()
				&& !Settings.getBooleanPrefValue(this, "enrollReady")) {
			Intent ProvisionIntent = new Intent(this, ProvisionView.class);
			startActivity(ProvisionIntent);
			finish();					
		} else {
			checkSignupStatus();
		}
		
		// finish() above does not stop this method, so super.onResume still runs and theInstance
		// and mViewIsVisible are still set.
		super.onResume();
		theInstance = this;
		mViewIsVisible = true;

	}
	
	@Override
	public void onPause() {
		super.onPause();
		mViewIsVisible = false;
		theInstance = null;	
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		theInstance = null;
	}
	
	/**
	 * Static entry point for other components. It only posts an invalidate of one tab's indicator
	 * view, which is allowed from any thread, and returns silently while the screen is hidden or
	 * no instance exists.
	 */
	public static void updateTabBadge(int tabIndex) {
		MainTabView view = theInstance;
		if (!mViewIsVisible)
			return;
		
		if (view != null)  {
			TabWidget widget = view.getTabHost().getTabWidget();
			View tab = widget.getChildTabViewAt(tabIndex);
			tab.postInvalidate();		
		}
	}
	
	/**
	 * With no account, a welcome state at or past STEP_DONE is set back to STEP_SIGNUP. With an
	 * account, any state except STEP_OPTIN becomes STEP_DONE. The state is then re-read, and a
	 * value below STEP_DONE opens Welcome and closes this screen.
	 */
	private void checkSignupStatus() {
		AccountData ad = AccountData.getInstance(this);
		// check if there is already signed up
		if (ad.noAccount()) {
			if (Settings.getWelcomeState(this) >= Welcome.STEP_DONE) {
				Settings.setWelcomeState(this, Welcome.STEP_SIGNUP);
			}
		} else if (Welcome.STEP_OPTIN != Settings.getWelcomeState(this)) {
			// there is already a signed up account
			Settings.setWelcomeState(this, Welcome.STEP_DONE);
		}
		
		if (Settings.getWelcomeState(this) < Welcome.STEP_DONE) {
			Intent intent = new Intent(this, Welcome.class);
			startActivity(intent);
			finish();
		}
	}
	
	private void showBadAccessDialog(String ksAccessMsg) {
		
		// The dialog is not cancelable, so OK is its only exit. It unbinds from the service, stops
		// it, then finishes this activity.
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	ServiceMessenger sm = ServiceMessenger.getInstance(mContext);
            	sm.unbindService();
            	sm.stopService();
            	finish();
            }
        };
		
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle("Invalid Access");
		b.setIcon(R.drawable.ic_dialog_alert);
		b.setCancelable(false);		
		b.setMessage(ksAccessMsg);
		b.setPositiveButton(R.string.buttonOK, exitListener);
		AlertDialog alert = b.create();
        alert.show();		
	}
	
}
