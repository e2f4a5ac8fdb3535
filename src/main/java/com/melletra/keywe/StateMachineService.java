/*
 * Runs an Android foreground service that creates a native state machine through StateMachineProxy
 * and serves as its single callback object, handling view states, status text, media and audio,
 * certificate checks, credentials, messages, entropy and file paths. Activities bind through a
 * Messenger whose handler records their reply Messengers, forwards UI events to the state machine
 * and applies mute and speaker changes. While no main view is bound, the last state, status,
 * spinner and revoked certificate names are kept in mSavedMainViewState and mRevocationList and
 * replayed on bind. onCreate starts the foreground notification, receivers and locks, then runs
 * StateMachineInitTask; smProxy is set only in its onPostExecute, so UI events are dropped until
 * then. setState drives the wake locks, the refresh alarm, ringing, call records and the status
 * notification.
 */
package com.melletra.keywe;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.melletra.keywelib.BgTaskNotifier;
import com.melletra.keywelib.CallerInfo;
import com.melletra.keywelib.CertDescriptor;
import com.melletra.keywelib.CertificateChainVerify;
import com.melletra.keywelib.ControlMedia;
import com.melletra.keywelib.Credentials;
import com.melletra.keywelib.FormatLocalizedMessage;
import com.melletra.keywelib.GetCMSKey;
import com.melletra.keywelib.GetDeviceEntropy;
import com.melletra.keywelib.GetFilePath;
import com.melletra.keywelib.GetIceInfo;
import com.melletra.keywelib.GetUserAgent;
import com.melletra.keywelib.IceInfo;
import com.melletra.keywelib.InCallInfo;
import com.melletra.keywelib.LeafCertificateValidate;
import com.melletra.keywelib.MessageInfo;
import com.melletra.keywelib.MessageUpdate;
import com.melletra.keywelib.OCSPRevokedCertificate;
import com.melletra.keywelib.RetrieveCredentials;
import com.melletra.keywelib.SetState;
import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.ShowStatus;
import com.melletra.keywelib.StateMachineProxy;
import com.melletra.keywelib.StateMachineUICallbacks;
import com.melletra.keywelib.UIEventID;
import com.melletra.keywelib.UIViewState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class StateMachineService extends Service implements SetState, ShowStatus, ControlMedia, 
MessageUpdate, CertificateChainVerify, RetrieveCredentials, LeafCertificateValidate, GetIceInfo, 
AudioManager.OnAudioFocusChangeListener, GetDeviceEntropy, GetUserAgent, FormatLocalizedMessage, GetFilePath,
BgTaskNotifier, OCSPRevokedCertificate, GetCMSKey, SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Used as the tag for every wake lock and Wi-Fi lock created below.
	 */
	String TAG = StateMachineService.class.getName();
	
	/**
	 * Provider name for the Bouncy Castle provider installed in the static block; the certificate
	 * factory and path validator are looked up by this name.
	 */
	public static final String PROVIDER_NAME = "BC";
	
	/**
	 * Device ids compared in getDeviceEntropy: 1 selects the accelerometer thread and 2 starts the
	 * camera activity; any other id yields null.
	 */
	public static final int LINEAR_ACCELERATION_DEVICE = 1;
	public static final int CAMERA_DEVICE = 2;
	
	static {
		// Position 1 makes Bouncy Castle the first provider consulted by lookups that give no
		// provider name, and the native library loads once, when the class is initialized.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		System.loadLibrary("dtlssrtp");
	}

	/**
	 * NOTIFICATION_STATUS_ID is also the startForeground id, so posting to it replaces the
	 * foreground notification's content.
	 */
	public static final int NOTIFICATION_STATUS_ID = 1350;
	public static final int NOTIFICATION_MISSED_ID = 1351;
	public static final int NOTIFICATION_MISSED_IM_ID = 1352;
	
	/**
	 * Status-bar icons for the status notification, chosen per state in setState.
	 */
	private static final int mIconConnected = R.drawable.ic_stat_notify_connected;
	private static final int mIconConnecting = R.drawable.ic_stat_notify_connecting;
	private static final int mIconNotConnected = R.drawable.ic_stat_notify_not_connected;
	
	/* state machine instance */
	private long[] sm = null;

	private Context mContext;
	/**
	 * Stays null until StateMachineInitTask's onPostExecute succeeds; uiEventNotify forwards
	 * nothing while it is null.
	 */
	private StateMachineProxy smProxy = null;
	/**
	 * Created in doInBackground; mute, media control and the pause and resume paths call it
	 * without a null check.
	 */
	private AUProxy auProxy = null;
	private ConnectivityReceiver mConnectivityReceiver;
	private StateMachineInitTask mInitTask;
	/**
	 * Set true when controlMedia starts media and false when it stops; gates pausing and resuming
	 * in the audio-focus and phone-state handlers and the in-call status text.
	 */
	private boolean mIsInCall;

	/**
	 * Null while no main view is bound, in which case updateMainView returns false and nothing is
	 * sent.
	 */
	private Messenger mMainViewClient;
	private Messenger mMsgDetailViewClient;
	private CallRecord mCallRecord;
	/**
	 * Written by the TYPE_ENTROPY_DATA handler and read by getDeviceEntropy after its wait on
	 * mContext ends.
	 */
	private byte[] mCameraEntropyData;
	/**
	 * Subject names of revoked certificates that could not be sent at once; drained and cleared on
	 * main view bind.
	 */
	private List<String> mRevocationList;
	
	private NotificationManager mNotificationManager;
	/**
	 * Delay 0 ms, vibrate 500 ms, pause 500 ms; vibrate is called with repeat index 0, so the
	 * pattern loops until mVibrator.cancel().
	 */
	private long[] vibratePatternCall = {0, 500, 500};
	/**
	 * Not reference counted, so one release frees it however often it was acquired.
	 */
	private PowerManager.WakeLock mPartialWakeLock;
	/**
	 * Stays null when the proximity level is missing or unsupported; acquireWakeLocks then falls
	 * back to the partial lock.
	 */
	private PowerManager.WakeLock mProximityWakeLock;
	private PhoneStateReceiver mPhoneStateReceiver;
	private Vibrator mVibrator;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * Holds the last state, status message and spinner state so a newly bound main view can be
	 * brought up to date.
	 */
	private MainViewState mSavedMainViewState;
	private AccountData mAccountData;
	private CallRecordData mCallRecordData;
	private MessageData mMessageData;
	/**
	 * Missed-call count; also persisted through Settings so it can be reset across runs.
	 */
	private int mNumMissedCalls;
	private int mNumMissedIM;
	/**
	 * Time of the last new-message notification, used to allow sound and vibration at most once
	 * per 5000 ms.
	 */
	private long mImTimeStamp;
	
	/**
	 * Reference counted: each bgTaskNotifier acquire needs a matching release before the lock
	 * frees.
	 */
	private PowerManager.WakeLock mPartialWakeLockBgTask;
	/**
	 * Held while the "fullThrottle" preference is true, independent of the call-related locks.
	 */
	private PowerManager.WakeLock mThrottleWakeLock;
	private WifiManager.WifiLock mThrottleWifiLock;
	
	/**
	 * Reused as the status text when a notification is reposted with a null message during a call.
	 */
	private String mInCallText;
	private AudioManager mAudioManager;
	
	private PendingIntent mAlarmPendingIntent;
	private AlarmManager mAlarmManager;
	
	/**
	 * Guards setAlarm so the repeating alarm is scheduled once until cancelAlarm clears it.
	 */
	private boolean mIsAlarmSet;
	private AlarmReceiver mAlarmReceiver;
	
	/**
	 * The Handler is built during construction on the thread that creates the service, so every
	 * message below is handled on that thread's looper.
	 */
	private final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what) {
			case ServiceMessenger.TYPE_MAIN_VIEW_BIND:
				// The bind carries the view's reply Messenger; the saved state is then replayed to
				// it in the order state, status, spinner.
				mMainViewClient = msg.replyTo;
					
				/* update main view's saved state */
				if (mSavedMainViewState.stateInfo != null) {
					updateMainView(MainViewController.MSG_SET_STATE, mSavedMainViewState.stateInfo);
				}
				if (mSavedMainViewState.statusMsg != null) {
					updateMainView(MainViewController.MSG_SHOW_STATUS, mSavedMainViewState.statusMsg);
				}
				if (mSavedMainViewState.spinnerState != null) {
					// The spinner state is sent as MSG_SHOW_STATUS like the status message, because
					// both are ShowStatusParams.
					updateMainView(MainViewController.MSG_SHOW_STATUS, mSavedMainViewState.spinnerState);
				}
				// Queued revoked names are sent once and the list cleared, so a later bind does
				// not show them again.
				for (String certName: mRevocationList) {
					updateMainView(MainViewController.MSG_CERT_REVOKED, certName);
				}
				mRevocationList.clear();

				// Wakes setState if it is waiting up to one second for the view to bind after
				// launching it for an incoming call.
				synchronized (StateMachineService.this) {
					StateMachineService.this.notifyAll();
				}
				break;
				
			case ServiceMessenger.TYPE_MAIN_VIEW_UNBIND:
				// Ringing stops when the main view goes away.
				mVibrator.cancel();
				SoundPlayer.stop();
				mMainViewClient = null;
				break;
				
			case ServiceMessenger.TYPE_UI_EVENT:
				// Dropped silently if the state machine is not yet created, because uiEventNotify
				// checks smProxy.
				UIEvent e = (UIEvent) msg.obj;
				uiEventNotify(e.id, e.extra);
				break;
				
			case ServiceMessenger.TYPE_RESET_MISSED_CALL:
				// Clears both the in-memory and the persisted count; showNotification increments
				// both.
				mNumMissedCalls = 0;
				Settings.setNumMissedCalls(mContext, 0);
				mNotificationManager.cancel(NOTIFICATION_MISSED_ID);
				break;
				
			case ServiceMessenger.TYPE_RESET_MISSED_IM:
				// Only the in-memory count exists for messages.
				mNumMissedIM = 0;
				mNotificationManager.cancel(NOTIFICATION_MISSED_IM_ID);
				break;
				
			case ServiceMessenger.TYPE_SET_MUTE:
				// msg.obj must carry a Boolean for mute and speaker requests.
				Boolean mute = (Boolean) msg.obj;
				setMicrophoneMute(mute);
				break;
				
			case ServiceMessenger.TYPE_SET_SPEAKER:
				Boolean sp = (Boolean) msg.obj;
				setSpeaker(sp);
				break;
				
			case ServiceMessenger.TYPE_ACCOUNT_CHANGE:
				// Sends the new active account to the state machine, then checks whether its
				// domain resolves.
				String domainname = setAccount();
				serverConnectivityCheck(domainname);
				break;
				
			case ServiceMessenger.TYPE_ENTROPY_DATA:
				// notify on mContext wakes one thread waiting in getDeviceEntropy's camera path.
				mCameraEntropyData = (byte[]) msg.obj;
				synchronized (mContext) {
					mContext.notify();
				}
				break;
				
			case ServiceMessenger.TYPE_MSG_DETAIL_VIEW_BIND:
				mMsgDetailViewClient = msg.replyTo;
				break;
				
			case ServiceMessenger.TYPE_MSG_DETAIL_VIEW_UNBIND:
				mMsgDetailViewClient = null;
				break;
				
			default:
				break;
			}
		}
	});
	
	@Override
	public void onCreate() {
		// mContext points at the service itself and is cleared in onDestroy.
		mContext = this;
		ContextHolder.setAppContext(mContext);  
				
		// "smIntialized" stays false until onPostExecute creates the state machine.
		Settings.setBooleanPrefValue(mContext, "smIntialized", false);

		smProxy = null;
		auProxy = null;
		mConnectivityReceiver = null;
		mMainViewClient = null;
		mCallRecord = null;
		mIsInCall = false;
		mNumMissedCalls = 0;
		mNumMissedIM = 0;
		mImTimeStamp = 0;

		
		/* Display a notification about us starting. We put an icon in the status bar. */
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	
		CharSequence text = getText(R.string.app_name);
		// Starts with the not-connected icon; setState replaces it through showNotification as
		// states arrive.
		Notification notification = new Notification(mIconNotConnected, text, System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(this, MainTabView.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, text, "Starting service...", pendingIntent);
		// FLAG_NO_CLEAR keeps the user from dismissing the foreground notification.
		notification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE);

		// Move the service to the foreground
		startForeground(NOTIFICATION_STATUS_ID, notification);

		mAlarmReceiver = new AlarmReceiver();
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The receiver and the pending intent use the same action, so each alarm set by setAlarm
		// is delivered to AlarmReceiver.
		IntentFilter ifilter = new IntentFilter("com.melletra.keywe.ACTION_REFRESH");
		registerReceiver(mAlarmReceiver, ifilter);
		Intent intent = new Intent("com.melletra.keywe.ACTION_REFRESH");
		mAlarmPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		mIsAlarmSet = false;
		
		// Shared data stores, closed again in onDestroy.
		mAccountData = AccountData.getInstance(this);
		mCallRecordData = CallRecordData.getInstance(this);
		mMessageData = MessageData.getInstance(this);
		
		// A clear requested earlier is repeated here before the state machine exists; false keeps
		// "smIntialized" false.
		if (Settings.getBooleanPrefValue(this, "clearAppData")) {
			clearAppData(false);
		}
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mPhoneStateReceiver = new PhoneStateReceiver();
		ifilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Cellular call state changes pause or resume in-call media.
		registerReceiver(mPhoneStateReceiver, ifilter);
		
		// Locks must exist before acquireThrottleLocks below and before any state change.
		createWifiLock();
		createWakeLocks();
		
		Settings.disableCodecG729(this);
		
		// These must exist before any client binds, because the TYPE_MAIN_VIEW_BIND case
		// dereferences them.
		mSavedMainViewState = new MainViewState();
		mRevocationList = new ArrayList<String>();
		// The state machine is built off the main thread; smProxy is published in onPostExecute.
		mInitTask = new StateMachineInitTask();
		mInitTask.execute(this);
		
		// Applies the start-up value of "fullThrottle"; later changes arrive through the listener
		// registered next.
		if (Settings.getBooleanPrefValue(this, "fullThrottle")) {
			acquireThrottleLocks();
		}
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Reads WIFI_MODE_FULL_HIGH_PERF by reflection; if that field is missing or any step throws,
	 * mWifiLock is null and wifiLockAcquire returns false.
	 */
	private void createWifiLock() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		try {
			Field wifiModeField = WifiManager.class.getDeclaredField("WIFI_MODE_FULL_HIGH_PERF");
    		Integer wifiMode =  (Integer) wifiModeField.get(null);
			mWifiLock = wm.createWifiLock(wifiMode, TAG);
			mThrottleWifiLock = wm.createWifiLock(wifiMode, TAG);
		} catch (Exception e) {
			mWifiLock = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates three partial wake locks and, when the platform reports support, a proximity
	 * screen-off lock; any reflection failure leaves mProximityWakeLock null.
	 */
	private void createWakeLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mPartialWakeLock.setReferenceCounted(false);
		mPartialWakeLockBgTask = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mPartialWakeLockBgTask.setReferenceCounted(true);
		mThrottleWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mThrottleWakeLock.setReferenceCounted(true);
		try {
			Field proximity = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
    		Integer proximityLevel = (Integer) proximity.get(null);
    		
    		boolean supportProximityLock = false;
    		
    		// From Jelly Bean MR1 support is queried by level; earlier releases report a bitmask
    		// of supported flags.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			Method smethod = pm.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
    			supportProximityLock = (Boolean) smethod.invoke(pm, proximityLevel);
    		} else {
    			Method smethod = pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
    			int supportedWakeLockFlags = (Integer) smethod.invoke(pm);
    			// Example: if the supported flags are 0x21 and the level is 0x20, the AND is 0x20,
    			// which is nonzero, so the lock is created.
    			if ((supportedWakeLockFlags & proximityLevel) != 0) {
    				supportProximityLock = true;
    			}
    		}
    		if (supportProximityLock) {
    			mProximityWakeLock = pm.newWakeLock(proximityLevel, TAG);
    			mProximityWakeLock.setReferenceCounted(false);
    		}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the lock exists and is held after the attempt.
	 */
	private boolean wifiLockAcquire() {
		if (mWifiLock != null) {
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
		}
		return (mWifiLock != null && mWifiLock.isHeld());
	}
	
	private void wifiLockRelease() {
		if (mWifiLock != null) {
			if (mWifiLock.isHeld()) {
				mWifiLock.release();
			}
		}
	}

	/**
	 * The proximity lock is taken only when the Wi-Fi lock is held; the partial lock is taken
	 * whenever the proximity lock is absent or not held. Example: with no Wi-Fi lock,
	 * wifiLockAcquire returns false, the proximity lock is skipped and the partial lock is
	 * acquired.
	 */
	private void acquireWakeLocks() {
		if (wifiLockAcquire()) {
			if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
				mProximityWakeLock.acquire();
			}
		}
		if ((mProximityWakeLock == null || !mProximityWakeLock.isHeld()) && mPartialWakeLock != null) {
			if (!mPartialWakeLock.isHeld()) {
				mPartialWakeLock.acquire();
			}
		}
	}
	
	/**
	 * Each release is guarded by isHeld, so calling this with nothing held does nothing.
	 */
	private void releaseWakeLocks() {
		wifiLockRelease();
		if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
			mProximityWakeLock.release();
		}
		if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
			mPartialWakeLock.release();
		}		
	}
	
	/**
	 * The isHeld guard keeps the reference-counted throttle wake lock at a count of at most one.
	 */
	private void acquireThrottleLocks() {
		if (mThrottleWifiLock != null && !mThrottleWifiLock.isHeld()) {
			mThrottleWifiLock.acquire();
		}
		if (mThrottleWakeLock != null && !mThrottleWakeLock.isHeld()) {
			mThrottleWakeLock.acquire();
		}
	}
	
	private void releaseThrottleLocks() {
		if (mThrottleWifiLock != null && mThrottleWifiLock.isHeld()) {
			mThrottleWifiLock.release();
		}
		if (mThrottleWakeLock != null && mThrottleWakeLock.isHeld()) {
			mThrottleWakeLock.release();
		}
	}

	/**
	 * Schedules a wake-up alarm every 15 minutes: 60 * 1000 * 15 = 900000 ms, first firing 900000
	 * ms after now on the elapsed-realtime clock, with inexact timing.
	 */
	private void setAlarm() {
		if (!mIsAlarmSet) {
			int aType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			long interval = 60 * 1000 * 15L;
			long time = SystemClock.elapsedRealtime() + interval; 
			mAlarmManager.setInexactRepeating(aType, time, interval, mAlarmPendingIntent);
			mIsAlarmSet = true;
		}
	}
	
	/**
	 * Cancels by the same pending intent, and resets the flag so the next Ready state reschedules.
	 */
	private void cancelAlarm() {
		mAlarmManager.cancel(mAlarmPendingIntent);
		mIsAlarmSet = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}
 
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Listener removal comes first so preference changes during teardown no longer touch the
	    // locks.
	    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	    
	    mVibrator.cancel();
	    SoundPlayer.stop();
	    
	    try {
		    unregisterReceiver(mPhoneStateReceiver);
		    unregisterReceiver(mConnectivityReceiver);
		    unregisterReceiver(mAlarmReceiver);
	    } catch (Exception e) {}
	    
	    // An init task still running is cancelled; onCancelled then destroys any state machine it
	    // published.
	    if (mInitTask != null) {
	    	mInitTask.cancel(true);
	    	mInitTask = null;
	    }
	    
	    // The native state machine is destroyed through the handle stored in sm[0].
	    if (smProxy != null) {
	    	smProxy.destroyStateMachine(sm[0]);
	    	smProxy = null;
	    }
	    
	    mMessageData.close();
		mAccountData.close();
		mCallRecordData.close();
	    
		// Removes the refresh alarm and every notification this service posts.
		cancelAlarm();
		mNotificationManager.cancel(NOTIFICATION_STATUS_ID);
		mNotificationManager.cancel(NOTIFICATION_MISSED_ID);
		mNotificationManager.cancel(NOTIFICATION_MISSED_IM_ID);
		
		mContext = null;
		
		// System.exit ends the whole process, so a later start begins with fresh static state.
		System.runFinalization();
		System.exit(0);
	} 
	
	@Override
	public IBinder onBind(Intent intent) {	    
		// Clients send their messages to the handler behind mMessenger.
		return mMessenger.getBinder();
	}

	/**
	 * Show a notification in the status bar and to vibrate.
	 */
	private synchronized void showNotification(int id, String message, int icon) {
		Notification notification = new Notification(icon, message, System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(this, MainTabView.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		CharSequence text = getText(R.string.app_name);
		CharSequence contentText = message;
		
		// A status notification is ongoing; when a call is active and the message is null, as from
		// the audio-focus and phone-state handlers, the saved in-call text is shown.
		if (NOTIFICATION_STATUS_ID == id) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			if (mIsInCall && message == null) {
				contentText = mInCallText;
			}
		} else if (NOTIFICATION_MISSED_ID == id) {
			// Each missed call increments both counts; from the second one on the text shows the
			// count. Example: at the third missed call mNumMissedCalls is 3, so the formatted
			// count replaces the caller's address.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNumMissedCalls++;
			Settings.setNumMissedCalls(this, Settings.getNumMissedCalls(this) + 1);
			if (1 < mNumMissedCalls) {
				contentText = String.format(getString(R.string.notificationMissedCalls), mNumMissedCalls);
			}
			notificationIntent.setAction("com.melletra.keywe.ACTION_MISSED_CALL");
			// Marks the history tab so the missed call is visible there.
			MainTabView.updateTabBadge(MainTabView.TAB_HISTORY);
		} else if (NOTIFICATION_MISSED_IM_ID == id) {
			// Default sound, vibration and lights are added only when more than 5000 ms passed
			// since the previous message notification. Example: messages 3 s apart get defaults on
			// the first only, and because the timestamp updates each time, a steady stream every 3
			// s stays silent.
			if (5000 < System.currentTimeMillis() - mImTimeStamp) {
				notification.defaults |= Notification.DEFAULT_ALL;
			}
			mImTimeStamp = System.currentTimeMillis();
			mNumMissedIM++;
			if (1 < mNumMissedIM) {
				contentText = String.format(getString(R.string.notificationNewMessages), mNumMissedIM);
			}
			notificationIntent.setAction("com.melletra.keywe.ACTION_MISSED_IM");
		}
		
		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent rather than keeping
		// stale ones.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, text, contentText, contentIntent);
		
		// Posting under an existing id replaces that notification.
		mNotificationManager.notify(id, notification);
	    
	} 
	
	/**
	 * This runs at most once per call because it clears mCallRecord. For a missed call, the previous
	 * missed-call notification is cancelled before showNotification reposts it with the incremented
	 * count.
	 */
	private void logCall() {
		if (mCallRecord != null) {
			// The end time is set before the insert so the stored record has its duration.
			mCallRecord.setEndTime();
			mCallRecordData.insertRecord(mCallRecord);
			if (mCallRecord.isMissed()) {				
				mNotificationManager.cancel(NOTIFICATION_MISSED_ID);
				showNotification(NOTIFICATION_MISSED_ID, mCallRecord.getAddress(), R.drawable.stat_notify_missed_call); 
			}
			ContactUtil.addKiwiContacts(mContext.getContentResolver(), new String[]{mCallRecord.getAddress()});
			// Clearing the record makes later state changes skip logging until a new call creates
			// one.
			mCallRecord = null;
		}
	}

	/**
	 * Mutes both the native recording path and the system microphone.
	 */
	private void setMicrophoneMute(boolean on) {
		auProxy.muteRecording(on);
		mAudioManager.setMicrophoneMute(on);
	}
	
	private void setSpeaker(boolean on) {
		mAudioManager.setSpeakerphoneOn(on);
	}
	
	/**
	 * A nonzero media handle starts media and a zero handle stops it; audio focus is requested on
	 * the voice stream, so later focus changes arrive in onAudioFocusChange.
	 */
	@Override
	public void controlMedia(Object arg, long mediaHandle, int uMediaType) {
		if (0 != mediaHandle) {
			if (mAudioManager != null) {
				int audioMode = AudioManager.MODE_IN_CALL;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					/* AudioManager.MODE_IN_COMMUNICATION is API Level 11 only */
					audioMode = AudioManager.MODE_IN_COMMUNICATION;
				}
				mAudioManager.setMode(audioMode);
				mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, 
								AudioManager.AUDIOFOCUS_GAIN);
			}
			auProxy.startMedia(mediaHandle, uMediaType);
			mIsInCall = true;
		} else {
			// Stopping restores normal audio mode and unmutes the microphone, undoing any mute
			// from TYPE_SET_MUTE.
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(this);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setMicrophoneMute(false);
			}
			auProxy.stopMedia();
			mIsInCall = false;
		}
	}
	
	/**
	 * Returns false when no client is bound or the send throws RemoteException, as for a client
	 * whose process has gone.
	 */
	private boolean msgToActivity(Messenger m, int msgId, Object obj) {
		boolean success = true;
		android.os.Message msg = android.os.Message.obtain(null, msgId, obj);

		if (m != null) {
			try {
				m.send(msg);
			} catch (RemoteException e) {
				success = false;
				e.printStackTrace();
			}
		} else {
			success = false;
		}
			
		return success;
	}

	private boolean updateMainView(int msgId, Object obj) {
		return msgToActivity(mMainViewClient, msgId, obj);
	}
	
	private boolean updateMsgDetailView(int msgId, Object obj) {
		return msgToActivity(mMsgDetailViewClient, msgId, obj);
	}
	
	/**
	 * Looks up a string resource by its name; an unknown name gives id 0, for which getString
	 * throws Resources.NotFoundException.
	 */
	private String getResStringByName(String str) {
		int strid = getResources().getIdentifier(str, "string", getPackageName());
		return getString(strid);
	}

	@Override
	public void showStatus(Object arg, String message, int isId) {
		
		// A nonzero isId means message is a resource name to be replaced by its localized text.
		if (0 != isId) {
			message = getResStringByName(message);
		}
		ShowStatusParams obj = new ShowStatusParams(arg, message, null);
		
		// A non-null message is saved as the status text and a null one as the spinner state, so
		// the next bind replays both kinds.
		if (message != null) {
			mSavedMainViewState.statusMsg = obj;
		} else {
			mSavedMainViewState.spinnerState = obj;
		}
		updateMainView(MainViewController.MSG_SHOW_STATUS, obj);
	}
	
	/**
	 * Generates a new key for the active account and sends it to the state machine; a null key
	 * sends nothing.
	 */
	private void registerMmsKey() {
		String acct = mAccountData.getActiveAccountUri();
		byte[] keyData = KeyStoreManager.generateNewCMSKey(mContext, acct);
		if (keyData != null) {
			uiEventNotify(UIEventID.e_UI_RegisterPubKey, keyData);
		}
	}

	private void storeMmsKey() {
		String acct = mAccountData.getActiveAccountUri();
		KeyStoreManager.storeCMSKey(mContext, acct);
	}

	/**
	 * Four states are handled as commands and leave the saved view state alone; every other state
	 * replaces it and drives locks, alarm, sounds, call records and the status notification.
	 */
	@Override
	public void setState(Object arg, UIViewState state, Object extra) {

		if (UIViewState.e_View_FriendsList == state) {
			String friends = (String) extra;
			ContactUtil.updateContacts(mContext, friends);
		} else if (UIViewState.e_View_OptInPubDir == state) {
			// The extra is parsed as an int and the preference is toggled when it is -1 or differs
			// from the saved value. Example: saved true (1) and extra "0" toggles to false; extra
			// "1" leaves it; extra "-1" always toggles.
			int optIn = Integer.valueOf((String) extra);
			int SavedOptIn = Settings.getOptInPubDirMode(mContext) ? 1 : 0;
			if (-1 == optIn || optIn != SavedOptIn) {
				Settings.setBooleanPrefValue(mContext, 
						"optInPubDir", !Settings.getOptInPubDirMode(mContext));
			}
		} else if (UIViewState.e_View_ClearAppData == state) {
			// The flag is set before clearing so a restart repeats the clear, and true makes
			// clearAppData set "smIntialized" again.
			Settings.setBooleanPrefValue(mContext, "clearAppData", true);
			clearAppData(true);
		} else if (UIViewState.e_View_RegPubKey == state) {
			// Only an extra of "0" stores the key.
			int optIn = Integer.valueOf((String) extra);
			if (0 == optIn) {
				storeMmsKey();
			}
		} else {
			
			// A pro build reaching Ready without a key for the active account registers one.
			if (Utils.isProVersion(mContext) && UIViewState.e_View_Ready == state &&
					!KeyStoreManager.hasCMSKeyForAccount(mContext, mAccountData.getActiveAccountUri())) {
				registerMmsKey();
			}
			
			// A new state drops the old status and spinner, so a later bind replays only messages
			// sent after this state.
			mSavedMainViewState.statusMsg = null;
			mSavedMainViewState.spinnerState = null;
			
			mSavedMainViewState.stateInfo = new SetStateParams(arg, state, extra);
			
			// When an incoming call arrives and the main view is hidden, the activity is launched
			// and this thread waits up to one second for it to bind. TYPE_MAIN_VIEW_BIND in the handler
			// calls notifyAll to end the wait early. If the wait is interrupted, the method
			// returns before the view update and the ringing.
			if (UIViewState.e_View_IncomingCall == state && !MainTabView.mViewIsVisible) {
				Intent i = new Intent(getApplicationContext(), MainTabView.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction("com.melletra.keywe.ACTION_INCOMING_CALL");
				startActivity(i);
				if (mMainViewClient == null) {
					synchronized (this) {
						try {
							wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
			}
			// With no bound view this send fails, and the state survives only in
			// mSavedMainViewState.
			updateMainView(MainViewController.MSG_SET_STATE, mSavedMainViewState.stateInfo);
			
			// A null statusMsg at the end means the status notification is left unchanged.
			String statusMsg = null;
			int icon = 0;
			
			switch(state) {
			
			// An empty extra leaves the notification unchanged; a nonempty one is formatted into
			// the ready text with the connected icon and also sets the default region code.
			// logCall stores any call that just ended.
			case e_View_Ready:
				releaseWakeLocks();
				setAlarm();
				if (((String) extra).length() > 0) {
					statusMsg = String.format(getString(R.string.viewReady), extra);
					icon = mIconConnected;
				}
				mVibrator.cancel();
				SoundPlayer.stop();
				ContactUtil.setDefaultRegionCode(mContext, (String) extra);
				logCall();
				break;
				
			case e_View_NoAccount:
				releaseWakeLocks();
				cancelAlarm();
				statusMsg = getString(R.string.viewOffline);
				icon = mIconNotConnected;
				mVibrator.cancel();
				SoundPlayer.stop();
				logCall();
				break;
				
			// An outgoing call gets its record only once, marked not missed.
			case e_View_Calling:
				acquireWakeLocks();
				SoundPlayer.playSound(getApplicationContext(), R.raw.connecting, true);
				if (mCallRecord == null) {
					mCallRecord = new CallRecord(true, (String) extra);
					mCallRecord.setMissed(false);
				}
				break;

				
			// The record created in the Calling or IncomingCall state must exist here to receive
			// its start time.
			case e_View_InCall:
				acquireWakeLocks();
				InCallInfo inCallInfo = (InCallInfo) extra;
				mInCallText = String.format(getString(R.string.viewIncall), inCallInfo.getCallerName());
				statusMsg = mInCallText;
				icon = R.drawable.stat_sys_phone_call;
				mVibrator.cancel();
				SoundPlayer.stop();
				mCallRecord.setStartTime();
				break;
				
			case e_View_CallSetup:
				mVibrator.cancel();
				SoundPlayer.playSound(getApplicationContext(), R.raw.processing, true);
				break;
				
			case e_View_IncomingCall:
				acquireWakeLocks();
				// Vibrates only when the system says the ringer should, and only in normal or
				// vibrate ringer mode; the pattern loops until cancelled.
				if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
					int ringerMode = mAudioManager.getRingerMode();
					if (ringerMode == AudioManager.RINGER_MODE_VIBRATE
							|| ringerMode == AudioManager.RINGER_MODE_NORMAL) {
						mVibrator.vibrate(vibratePatternCall, 0);
					}
				}
				// A new incoming record replaces any current one; uiEventNotify clears its missed
				// flag only when the call is accepted.
				CallerInfo callerInfo = (CallerInfo) extra;
				mCallRecord = new CallRecord(false, callerInfo.getCallerAddress());
				break;
				
			// Unlike Registering, losing connectivity also cancels the refresh alarm.
			case e_View_NoConnectivity:
				releaseWakeLocks();
				cancelAlarm();
				statusMsg = getString(R.string.viewConnectivity);
				icon = mIconNotConnected;
				mVibrator.cancel();
				SoundPlayer.stop();
				logCall();
				break;
			
			case e_View_Registering:
				releaseWakeLocks();
				statusMsg = getString(R.string.viewRegistering);
				icon = mIconConnecting;
				mVibrator.cancel();
				SoundPlayer.stop();
				logCall();
				break;
				
			// A connection check holds the locks but posts no status notification.
			case e_View_ConnectionCheck:
				acquireWakeLocks();
				mVibrator.cancel();
				SoundPlayer.stop();
				break;
			}
			
			if (statusMsg != null) {
				showNotification(StateMachineService.NOTIFICATION_STATUS_ID, statusMsg, icon);
			}
			
		}
	}
	
	/**
	 * Events are dropped while smProxy is null; an accepted call marks the current record not
	 * missed before the event is forwarded.
	 */
	private void uiEventNotify(UIEventID event, Object extra) {
		if (smProxy != null) {
			if (mCallRecord != null) {
				if (event == UIEventID.e_UI_CallAccepted) {
					mCallRecord.setMissed(false);
				}
			}
			smProxy.onUIEvent(sm[0], event.val, extra);
		}
	}

	/**
	 * Resolves the server name on a new thread and reports e_UI_Connectivity: a Boolean telling
	 * whether Wi-Fi is connected when the name resolves, or null when it does not. A null or empty
	 * name sends no event.
	 */
	private synchronized void serverConnectivityCheck(final String serverName) {
		if (serverName == null || serverName.length() == 0) {
			return;
		}
		Thread reachabilityThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean status = false;
				
				try {
					InetAddress.getByName(serverName);
					status = true;
				} catch(UnknownHostException e) {
					e.printStackTrace();
				}
				uiEventNotify(UIEventID.e_UI_Connectivity, 
						(status ? Boolean.valueOf(Utils.isWifiConnected(mContext)) : null));
			}
		});
		reachabilityThread.start();
	}
	
	/**
	 * Copies the active account's domain, username, password and realm into an AccountInfo for the
	 * state machine and returns the domain for serverConnectivityCheck.
	 */
	private String setAccount() {
		String domainname;
		Bundle account = mAccountData.getActiveAccount();
		
		com.melletra.keywelib.AccountInfo acctInfo = new com.melletra.keywelib.AccountInfo();
		acctInfo.setDomainname((domainname = account.getString("domain")));
		acctInfo.setUsername(account.getString("username"));
		acctInfo.setPassword(account.getString("password"));
		acctInfo.setRealm(account.getString("realm"));
		uiEventNotify(UIEventID.e_UI_AccountChanged, acctInfo);
		return domainname;
	}
	
	/**
	 * Each certificate in the store becomes a trust anchor without name constraints; a null store
	 * leaves the set unchanged.
	 */
	private void fillTrustAnchors(Set<TrustAnchor> trustAnchor, KeyStoreManager keystore) {
		
		if (keystore != null) {
			Enumeration<String> certAliases = keystore.aliases();
			while (certAliases.hasMoreElements()) {
				String alias = certAliases.nextElement();
				trustAnchor.add(new TrustAnchor(keystore.getCertificate(alias), null));
			}
		}
	}
	
	/**
	 * Parses each certificate with the Bouncy Castle factory, validates the path against every
	 * certificate in the proxy store with revocation checking off, and on success returns the path
	 * from CertUtil.buildCertPath in validationChain and all proxy-store certificates in
	 * trustedResponders. Any exception gives false; an empty proxy store does too, because
	 * PKIXParameters rejects an empty anchor set.
	 */
	@Override
	public boolean certificateChainVerify(boolean isServerCert, CertDescriptor[] pCertChain, 
			Credentials validationChain, Credentials trustedResponders) {

		boolean isValid = false;
		
		KeyStoreManager proxyStore = KeyStoreManager.getInstance(mContext, 
											KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
		
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", PROVIDER_NAME);
			if (cf != null) {
			
				List<Certificate> certs = new ArrayList<Certificate>();
				for (int i = 0; i < pCertChain.length; i++) {
					ByteArrayInputStream is = new ByteArrayInputStream(pCertChain[i].getPCertificate());
					Certificate cert = cf.generateCertificate(is);
					certs.add(cert);
					try {
						is.close();
					} catch (IOException e) {
						return false;
					} finally {
						// Each input entry is nulled once read, even when returning early.
						pCertChain[i] = null;
					}
				}
			
		        CertPath cp = cf.generateCertPath(certs);
		        
				Set<TrustAnchor> trustAnchor = new HashSet<TrustAnchor>();
				
				fillTrustAnchors(trustAnchor, proxyStore);
		        
		        PKIXParameters params = new PKIXParameters(trustAnchor);
				
				params.setRevocationEnabled(false);

				CertPathValidator validator = CertPathValidator.getInstance("PKIX", PROVIDER_NAME);	
				validator.validate(cp, params);
				
				// on success, hand the certificate chain and the trusted responders back
				List<Certificate> certsToCheck = CertUtil.buildCertPath(certs, trustAnchor);
				
				if (certsToCheck != null) {
					ByteBuffer[] certChain = new ByteBuffer[certsToCheck.size()];
					for (int i = 0; i < certsToCheck.size(); i++) {
						byte[] certEncoded = certsToCheck.get(i).getEncoded();		
						certChain[i] = ByteBuffer.allocate(certEncoded.length);
						certChain[i].put(certEncoded);
					}		

					validationChain.setCertChain(certChain);
					
					// Sized by the store's entry count and filled in alias order.
					ByteBuffer[] trusted = new ByteBuffer[proxyStore.size()];
					int i = 0;
					Enumeration<String> certAliases = proxyStore.aliases();
					while (certAliases.hasMoreElements()) {
						String alias = certAliases.nextElement();
						byte[] certEncoded = proxyStore.getCertificate(alias).getEncoded();
						trusted[i] = ByteBuffer.allocate(certEncoded.length);
						trusted[i].put(certEncoded);
						i++;
					}
					
					trustedResponders.setCertChain(trusted);
					// The lists are cleared once their contents are encoded.
					certsToCheck.clear(); certs.clear(); trustAnchor.clear();
					isValid = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(); 
			isValid = false;
		}
		
		return isValid;
	}

	@Override
	public void retrieveCredentials(Credentials cred) {

		Bundle account = mAccountData.getActiveAccount();
		
		String username = account.getString("username");
		String domainname = account.getString("domain");
		
		String subjectCN = username + "@" + domainname;
		Exception exception = null;
		
		KeyStoreManager privateKeyStore = KeyStoreManager.getInstance(mContext, 
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		try {
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) privateKeyStore.getEntry(username, subjectCN);

			if (entry != null) {
				Certificate[] certsC = entry.getCertificateChain();
				PrivateKey key = entry.getPrivateKey();
				
				ByteBuffer[] certChain = new ByteBuffer[certsC.length];
				for(int i = 0; i < certsC.length; i++) {				
					byte[] certEncoded = certsC[i].getEncoded();				
					certChain[i] = ByteBuffer.allocate(certEncoded.length);
					certChain[i].put(certEncoded);
				}
				cred.setCertChain(certChain);
				
				byte[] keyEncoded = key.getEncoded();				
				ByteBuffer keyBuffer = ByteBuffer.allocate(keyEncoded.length);
				keyBuffer.put(keyEncoded);
				cred.setPrivateKey(keyBuffer);
				
				/* Wipe out this temporary buffer used to hold the key value */
				Arrays.fill(keyEncoded, (byte) 0);
			}

		} catch (CertificateEncodingException e) {
			exception = e;
		} finally {
			if (exception != null) {
				exception.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true if any running process with foreground importance has a name starting with this
	 * package prefix.
	 */
	private boolean areWeInForeground() {
		// Get the Activity Manager
	    ActivityManager activityManager = 
	          (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

	    for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
	        		appProcess.processName.startsWith("com.melletra.keywe")) 
	        {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Handles four message types: 0 stores a new message, 1 updates its status, 2 reports transfer
	 * progress, 3 updates its content. Other types are ignored; only a failed insert returns
	 * false.
	 */
	@Override
	public boolean messageUpdate(Object arg, Object payload) {

		boolean success = true;
		
		MessageInfo info = (MessageInfo) payload;
			
		if (info.getMsgType() == 0) {
			
			// The peer is lowercased for storage, while the notification shows it as received.
			Message message = new Message(info.getMsgId(), info.getPeer().toLowerCase(), 
					info.getIsReceived(), info.getText(), System.currentTimeMillis(), 
					info.getAttachments(), 1);
			if (MessageData.getInstance(this).insertMessage(message)) {
				// New-message notifications are posted only for received messages while the detail
				// view is hidden.
				if (!MessageDetailView.mViewIsVisible && message.isReceived) {
					showNotification(NOTIFICATION_MISSED_IM_ID, info.getPeer(), R.drawable.messages_grey);
				}
			} else {
				success = false;
			}
		} else if (1 == info.getMsgType()) {
			Message message = new Message(info.getMsgId(), info.getPeer().toLowerCase(), 
					info.getIsReceived(), null, System.currentTimeMillis(), 
					null, info.getStatus());
			MessageData.getInstance(this).updateMessageStatus(message);
		} else if (2 == info.getMsgType()) {
			int progress = info.getProgress();
			FileProgressInfo fi = new FileProgressInfo();
			fi.file = info.getFile();
			fi.progress = progress;
			// Progress goes to the detail view as what 0; at 100 the stored status is set to 1.
			updateMsgDetailView(0, fi);
			if (progress == 100) {
				Message message = new Message(info.getMsgId(), info.getPeer().toLowerCase(), 
						info.getIsReceived(), null, System.currentTimeMillis(), 
						null, 1);
				MessageData.getInstance(this).updateMessageStatus(message);
			}
		} else if (3 == info.getMsgType()) {
			Message message = new Message(info.getMsgId(), info.getPeer().toLowerCase(), 
					info.getIsReceived(), info.getText(), 0, info.getAttachments(), 
					0);
			// Content updates go to the detail view as what 1 and then to the database.
			updateMsgDetailView(1, message);
			MessageData.getInstance(this).updateMessageContent(message);
		}
		
		
		return success;
	}
	
	/**
	 * A leaf certificate is accepted only if its hash alias exists in the proxy store.
	 */
	@Override
	public boolean leafCertificateValidate(byte[] cert) {
		KeyStoreManager proxyStore = KeyStoreManager.getInstance(mContext, 
										KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
		String certHashAlias = CertUtil.generateCertHash(cert);
		
		return proxyStore.hasEntry(certHashAlias);
	}

	@Override
	public void getIceInfo(Object arg, IceInfo info) {
		
		// The state machine's arg must be a Context here.
		Settings.getIceInfo((Context) arg, info);
		
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		// AUDIOFOCUS_LOSS is -1 and the transient losses are -2 and -3, so any loss pauses media;
		// AUDIOFOCUS_GAIN is 1, so gains resume. Example: a transient loss (-2) is at most -1 and
		// pauses the call.
		if (AudioManager.AUDIOFOCUS_LOSS >= focusChange) {
			if (mIsInCall) {
				auProxy.pauseMedia();
				showNotification(NOTIFICATION_STATUS_ID, null, R.drawable.stat_sys_phone_call_on_hold);
			}
		} else if (AudioManager.AUDIOFOCUS_GAIN <= focusChange) {
			if (mIsInCall) {
				auProxy.resumeMedia();
				showNotification(NOTIFICATION_STATUS_ID, null, R.drawable.stat_sys_phone_call);
			}
		}
	}
	
	/**
	 * Registered only after the state machine exists; regained connectivity starts a name check of
	 * the active domain, and lost connectivity reports null at once.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if (!noConnectivity) {
					Bundle account = mAccountData.getActiveAccount();
					serverConnectivityCheck(account.getString("domain"));
				} else {
					uiEventNotify(UIEventID.e_UI_Connectivity, null);
				}
			}
		}
	}

	/**
	 * While a call is active, a cellular call going off-hook pauses media and the idle state
	 * resumes it; ringing changes nothing.
	 */
	private class PhoneStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int callState = telephony.getCallState();
			switch(callState) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (mIsInCall) {
						auProxy.resumeMedia();
						showNotification(NOTIFICATION_STATUS_ID, null, R.drawable.stat_sys_phone_call);
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (mIsInCall) {
						auProxy.pauseMedia();
						showNotification(NOTIFICATION_STATUS_ID, null, R.drawable.stat_sys_phone_call_on_hold);
					}
					break;
			}
		}
		
	}
	
	/**
	 * Receives the repeating refresh broadcast; its only work is a 5 ms sleep on the receiving
	 * thread.
	 */
	private class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * This blocks the calling thread until the entropy is ready. For the accelerometer,
	 * SensorEntropy fills the buffer and notifies on itself. For the camera, the activity sends
	 * the bytes as TYPE_ENTROPY_DATA, which stores them and notifies on mContext. An unknown device
	 * id, or an interrupt in the sensor path, returns null.
	 */
	@Override
	public byte[] getDeviceEntropy(int deviceID, int inBufferSize) {
		
		byte[] retVal = null;
		
		if (LINEAR_ACCELERATION_DEVICE == deviceID) {

			// The sensor thread fills this buffer in place and notifies on itself when done.
			byte[] entropy = new byte[inBufferSize];
			SensorEntropy sensorThread = new SensorEntropy(this, entropy);
			sensorThread.start();
			try {
				synchronized (sensorThread) {
					sensorThread.wait();
				}
				retVal = entropy;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			} 
			sensorThread.stop();
			
		} else if (CAMERA_DEVICE == deviceID) {
			Intent i = new Intent(getApplicationContext(), CameraEntropy.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The camera activity learns how many bytes to gather from this extra.
			i.putExtra("IN_BUFFER_SIZE", inBufferSize);
			startActivity(i);
					
			try {
				synchronized (mContext) {
					mContext.wait();
				}
				retVal = mCameraEntropyData;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Builds "app name[ version]/model/release" and returns its bytes in the default charset; the
	 * version is omitted if the package lookup fails. Example: version "2.0" gives "<app name>
	 * 2.0/<model>/<release>".
	 */
	@Override
	public byte[] getUserAgent(int inBufferSize) {
		String versionName = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		StringBuffer userAgent = new StringBuffer((String) getText(R.string.app_name));
		if (versionName != null) {
			userAgent.append(" " + versionName);
		}
		userAgent.append("/");
		userAgent.append(android.os.Build.MODEL);
		userAgent.append("/");
		userAgent.append(android.os.Build.VERSION.RELEASE);
		
		return userAgent.toString().getBytes();
	}

	/**
	 * Turns a string resource name into its localized text as bytes.
	 */
	@Override
	public byte[] formatLocalizedMessage(Object arg, String message) {
		byte[] retVal = null;
		message = getResStringByName(message);
		if (message != null) {
			retVal = message.getBytes();
		}
		return retVal;
	}

	/**
	 * Id 0 returns the message file directory; any other id creates and closes a throwaway
	 * database only to learn the app's database directory, then deletes the file and returns that
	 * directory.
	 */
	@Override
	public byte[] getFilePath(int id) {
		byte[] filePath = null;
		if (0 == id) {
			String downloadFilePath = Utils.getMessageFilePath(this);
			if (downloadFilePath != null) {
				filePath = downloadFilePath.getBytes();
			}
		} else {
		
			SQLiteDatabase db = openOrCreateDatabase("dummy.db", Context.MODE_PRIVATE, null);
			db.close();
		
			File dbFile = getDatabasePath("dummy.db");
			filePath = dbFile.getParent().getBytes();
			dbFile.delete();
		}
		return filePath;
	}

	/**
	 * Zero releases one count and nonzero acquires one; with reference counting, overlapping tasks
	 * keep the lock until the last release.
	 */
	@Override
	public void bgTaskNotifier(int isActive) {
		if (0 == isActive) {
			if (mPartialWakeLockBgTask != null) {
				mPartialWakeLockBgTask.release();
			}
		} else {
			if (mPartialWakeLockBgTask != null) {
				mPartialWakeLockBgTask.acquire();
			}
		}
	}

	/**
	 * The revoked certificate is removed from the proxy store. If no main view is bound, its
	 * subject name is queued and shown when the view registers (TYPE_MAIN_VIEW_BIND).
	 */
	@Override
	public void ocspRevokedCertificate(Object arg, byte[] cert) {
		
		String certHashAlias = CertUtil.generateCertHash(cert);
		KeyStoreManager proxyStore = KeyStoreManager.getInstance(mContext, 
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
		// A certificate absent from the proxy store causes no action.
		X509Certificate cert509 = (X509Certificate) proxyStore.getCertificate(certHashAlias);
			
		if (cert509 != null) {
			String certName = CertUtil.getCertSubjectCN(cert509);
			if (!updateMainView(MainViewController.MSG_CERT_REVOKED, certName)) {
				mRevocationList.add(certName);
			}
			proxyStore.deleteEntry(certHashAlias);
		}
	}

	/**
	 * Only the "fullThrottle" and "wakeLock" keys are handled; the latter uses the same locks as
	 * calls, so a later setState may release them.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if (key.equals("fullThrottle")) {
			if (sharedPreferences.getBoolean(key, false)) {
				acquireThrottleLocks();
			} else {
				releaseThrottleLocks();
			}
		} else if (key.equals("wakeLock")) {
			if (sharedPreferences.getBoolean(key, false)) {
				acquireWakeLocks();
			} else {
				releaseWakeLocks();
			}
		}
	}
	
	/**
	 * Accounts are deleted before setAccount, so the state machine, if it exists, receives an
	 * empty account. The CA certificate is restored after both stores are deleted and the
	 * preferences, with the stores' password, are reset, so it is saved under the new password.
	 * "smIntialized" is set again after resetAll, so it ends up true whenever the state machine exists.
	 */
	private void clearAppData(boolean smIsInitialized) {
		
		mAccountData.deleteAllAccount();
		setAccount();
		KeyStoreManager.getInstance(mContext, 
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE).deleteStore();
		KeyStoreManager.getInstance(mContext, 
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY).deleteStore();
		// The reset below drops the stores' password, so the CA store goes too.
		KeyStoreManager.getInstance(mContext, 
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA).deleteStore();
		mCallRecordData.deleteAllRecords();
		mMessageData.deleteAllMessages();
		MessageInfo msgInfo = new MessageInfo();
		// An empty MessageInfo asks the state machine to delete attachments; ignored if it does
		// not exist yet.
		uiEventNotify(UIEventID.e_UI_DeleteAttachments, msgInfo);
		mNotificationManager.cancel(NOTIFICATION_MISSED_ID);
		mNotificationManager.cancel(NOTIFICATION_MISSED_IM_ID);
		
		// Resetting preferences also drops the stores' password, which is why all three stores
		// were deleted first.
		Settings.resetAll(mContext);
		
		CertUtil.addCertToStoreFromRes(mContext, R.raw.keywe_ca);
		
		if (smIsInitialized) {
			Settings.setBooleanPrefValue(mContext, "smIntialized", true);
		}
		
		// A visible main view is relaunched so it reflects the cleared data.
		if (MainTabView.mViewIsVisible) {
			Intent intent = new Intent(mContext, MainTabView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	@Override
	public byte[] getCMSKey() {
		// Returns the stored key for the active account.
		String acct = mAccountData.getActiveAccountUri();
		return KeyStoreManager.getCMSKeyForAccount(mContext, acct);
	}

	/**
	 * Creates the native state machine on a worker thread and publishes its proxy on the main
	 * thread; a null result means creation failed and smProxy stays null.
	 */
	private class StateMachineInitTask extends AsyncTask<StateMachineService, Void, StateMachineProxy> {
		
		@Override
		protected synchronized StateMachineProxy doInBackground(
				StateMachineService... params) {
			
			// The CA certificate is added only while enrollment is not marked ready.
			mAccountData.validateAccounts();

			if(!Settings.getBooleanPrefValue(mContext, "enrollReady")) {
				CertUtil.addCertToStoreFromRes(mContext, R.raw.keywe_ca);
			}

			StateMachineService smInstance = params[0];
	
			StateMachineUICallbacks smUICallbacks = new StateMachineUICallbacks();
	
			// The service implements every callback interface, so one instance serves all
			// callbacks.
			smUICallbacks.controlMediaImpl = smInstance;
			smUICallbacks.setStateImpl = smInstance;
			smUICallbacks.showStatusImpl = smInstance;
			smUICallbacks.certificateChainVerifyImpl = smInstance;
			smUICallbacks.retrieveCredentialsImpl = smInstance;
			smUICallbacks.messageUpdateImpl = smInstance;
			smUICallbacks.leafCertificateValidateImpl = smInstance;
			smUICallbacks.getIceInfoImpl = smInstance;
			smUICallbacks.getDeviceEntropyImpl = smInstance;
			smUICallbacks.getUserAgentImpl = smInstance;
			smUICallbacks.formatLocalizedMessageImpl = smInstance;
			smUICallbacks.getFilePathImpl = smInstance;
			smUICallbacks.bgTaskNotifierImpl = smInstance;
			smUICallbacks.ocspRevokedCertificateImpl = smInstance;
			smUICallbacks.getCMSKeyImpl = smInstance;
			
			// A one-element array lets the native create call write the handle back; 0 after the
			// call means creation failed.
			sm = new long[1];
			auProxy = new AUProxy();
			StateMachineProxy newSmProxy = new StateMachineProxy();
			sm[0] = 0;
			newSmProxy.createStateMachine(sm, Settings.getUUID(mContext), smUICallbacks, mContext);
			if (0 == sm[0]) {
				newSmProxy = null;
			} else {
				// After creation, the security level and three boolean settings are sent as 1 or
				// 0, reusing one SettingInfo between calls.
				newSmProxy.setSecurityLevel(sm[0], 1);
				SettingInfo si = new SettingInfo();
				
				si.setId(Constants.mSettingTwoPhaseCall);
				si.setIntValue(Settings.getTwoPhaseSecureCall(mContext) ? 1 : 0);
				newSmProxy.onUIEvent(sm[0], UIEventID.e_UI_SettingsChanged.val, si);
				
				si.setId(Constants.mSettingMmsWifiOnly);
				si.setIntValue(Settings.getMmsWifiMode(mContext) ? 1 : 0);
				newSmProxy.onUIEvent(sm[0], UIEventID.e_UI_SettingsChanged.val, si);

				si.setId(Constants.mSettingOcspValidationRequired);
				si.setIntValue(Settings.getOcspMode(mContext) ? 1 : 0);
				newSmProxy.onUIEvent(sm[0], UIEventID.e_UI_SettingsChanged.val, si);
			}
			
			return newSmProxy;	
		}


		@Override
		protected void onProgressUpdate(Void... values) {

		}

		/**
		 * Runs on the main thread: publishes the proxy, sends the active account, starts watching
		 * connectivity and marks the state machine initialized.
		 */
		@Override
		protected void onPostExecute(StateMachineProxy proxy) {
			
			if (proxy != null) {
				smProxy = proxy;
				
				/* pass the active account to the state machine */
				setAccount();

				mConnectivityReceiver = new ConnectivityReceiver();
				registerReceiver(mConnectivityReceiver, 
						new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));	
				Settings.setBooleanPrefValue(mContext, "smIntialized", true);
			}
		}

		/**
		 * Destroys a state machine already published to smProxy.
		 */
		@Override
		protected void onCancelled() {
			if (smProxy != null) {
				smProxy.destroyStateMachine(sm[0]);
				smProxy = null;
			}
		}
	}
}
