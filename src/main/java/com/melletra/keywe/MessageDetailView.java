/*
 * Shows one conversation with a single peer address as a chat list, and lets the user send text
 * with attachments, delete messages, open call or contact actions, and record or play push-to-talk
 * voice clips. Rows are read from MessageData by a background MessageQueryTask whose cursor is
 * handed to MessageListAdapter, and a content observer reruns that query on every data change,
 * with mLock guarding the shared task field. Sends, deletions and attachment requests go to the
 * service through a ServiceMessenger created in onStart and dropped in onStop, while the service
 * reports file progress and new content back through mMessenger. Voice clips are played by
 * AudioPlayTask polling the shared mPlayList queue and recorded by AudioRecordTask, and
 * setCurrentView switches between message, edit and push-to-talk layouts.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.keywelib.MessageInfo;
import com.melletra.keywelib.UIEventID;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

public class MessageDetailView extends ListActivity implements
  TextWatcher, SensorEventListener,  ServiceMessenger.OnServiceConnectedListener {

  /**
   * Request codes passed to startActivityForResult and told apart in onActivityResult.
   */
  private static final int CONTACT_PICK_RESULT = 1;
  private static final int ATTACHMENT_RESULT   = 2;
  
  /**
   * Layout modes accepted by setCurrentView; each one shows a different set of panels.
   */
  private static final int VIEW_MESSAGE        = 0;
  private static final int VIEW_EDIT           = 1;
  private static final int VIEW_PUSH_TO_TALK   = 2;
  
  /**
   * Values of msg.what that the handler behind mMessenger accepts from the service; any other
   * value is ignored.
   */
  public  final static int MSG_FILE_PROGRESS   = 0;
  public  final static int MSG_CONTENT_UPDATE  = 1;

  private static final int MENU_CALL           = 0;
  private static final int MENU_CONTACT        = 1;
  private static final int MENU_DELETE_THREAD  = 2;

  /**
   * Pixel padding applied on the side opposite each bubble in bindView, so received bubbles leave
   * a gap on the right and sent bubbles leave a gap on the left.
   */
  private static final int bubblePadding = 50;

  /**
   * Set in onResume and cleared in onStop; onPause leaves it true while listening mode is active,
   * so playback in the background still counts as visible.
   */
  public static boolean       mViewIsVisible = false;

  private ServiceMessenger      mServiceMessenger;
  InputMethodManager            mKeyboardManager;
  private MessageData           mMessageData;
  private LinearLayout          mMessageView;
  private LinearLayout          mCheckBoxView;
  private LinearLayout          mEditButtonsView;
  private RelativeLayout        mPushToTalkView;
  private LinearLayout          mMessageHeaderFrame;
  private TextView              mFromUrlLabel;

  private ImageButton           mMenuButton;
  private ImageButton           mEditButton;
  private ImageButton           mAttachButton;
  private ImageButton           mPTTDoneButton;

  private Button                mCancelButton;
  private Button                mDeleteButton;
  private Button                mSendButton;

  private ImageButton           mPTTSpeakerButton;
  private Button                mListenButton;
  private Button                mRecordButton;
  private Button                mRecordCancelButton;

  private CheckBox              mCheckBox;
  private SpanEditText          mMsgBody;
  private ProgressBar           mProgressBar;

  private String                mName;
  private String                mFromUrl;
  private String                mContactKey;

  private MessageListAdapter    mAdapter;
  private Animation             mAlphaAnimation;
  private SpannableString       mMicImageSpan;

  private AudioManager          mAudioManager;
  private Sensor                mProximity;
  private SensorManager         mSensorManager;

  private AudioPlayTask         mAudioPlayTask;
  /**
   * Paths of audio files waiting to be played. It is a concurrent queue because AudioPlayTask
   * removes from it on a background thread while the UI thread and service callbacks add to it.
   */
  private ConcurrentLinkedQueue<String> mPlayList;
  /**
   * True from the moment the listen button starts an AudioPlayTask until resetListeningMode runs;
   * contentUpdate and onFileClick only queue audio automatically while it is set.
   */
  private boolean               mListeningMode;
  private AudioRecordTask       mAudioRecordTask;
  private Context               mContext;
  /**
   * Shorter side of the display in pixels; half of it is the size limit handed to attachment
   * rendering.
   */
  private int                   mScreenWidth;
  
  private ParticleView          mPTView;
  private FrameLayout           mSurfaceView;
  /**
   * Read by bindView to decide whether each row shows its selection checkbox.
   */
  private boolean               isEditing = false;
  /**
   * Database _id values of the rows selected in edit mode, not list positions; it is emptied
   * whenever edit mode is entered or left.
   */
  private ArrayList<Integer>    checkedMessage = new ArrayList<Integer>(2);
  /**
   * Guards the task field, which onCreate, onDestroy, the content observer and
   * MessageQueryTask.onPostExecute all read or replace.
   */
  private final Object          mLock = new Object();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The window feature has to be requested before setContentView, or the request throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.messages_detail_view);
    mContext = this;
    
    // Removing dividers lets the chat bubbles sit directly against each other.
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
    
    mKeyboardManager      = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
  
    mDeleteButton         = (Button)findViewById(R.id.delete);
    mCancelButton         = (Button)findViewById(R.id.cancel);
    mCheckBox             = (CheckBox) findViewById(R.id.checkBox);
    mMsgBody              = (SpanEditText) findViewById(R.id.messageBody);
    mSendButton           = (Button)findViewById(R.id.sendButton);
    mMenuButton           = (ImageButton)findViewById(R.id.menuButton);
    mEditButton           = (ImageButton)findViewById(R.id.msgEditButton);
    mAttachButton         = (ImageButton)findViewById(R.id.attachButton);
    mFromUrlLabel         = (TextView)findViewById(R.id.fromUrl);
    mListenButton         = (Button)findViewById(R.id.listenButton);
    mRecordButton         = (Button)findViewById(R.id.recordButton);
    mPTTDoneButton        = (ImageButton)findViewById(R.id.pttDoneButton);
    mPTTSpeakerButton     = (ImageButton)findViewById(R.id.pttSpeakerButton);
    mRecordCancelButton   = (Button)findViewById(R.id.recordCancelButton);
    mMessageHeaderFrame   = (LinearLayout) findViewById(R.id.headerFrame);
    mMessageView          = (LinearLayout) findViewById(R.id.msgTextAndButton);
    mCheckBoxView         = (LinearLayout) findViewById(R.id.selectAllCheckBox);
    mEditButtonsView      = (LinearLayout) findViewById(R.id.deleteCancelButton);
    mPushToTalkView       = (RelativeLayout)findViewById(R.id.pushToTalkView);
    
    mPushToTalkView.setBackgroundColor(Color.DKGRAY);
    mProgressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
    mProgressBar.setVisibility(View.GONE);
    mRecordCancelButton.setVisibility(View.GONE);
    
    mListeningMode        = false;
    mPlayList             = new ConcurrentLinkedQueue<String>();
    mAudioManager         = (AudioManager)getSystemService(AUDIO_SERVICE);

    // Audio starts out on the earpiece in normal mode; the speaker button switches the
    // speakerphone on later.
    mAudioManager.setMode(AudioManager.MODE_NORMAL);
    mAudioManager.setSpeakerphoneOn(false);
    mSensorManager     = (SensorManager) getSystemService(SENSOR_SERVICE);
    mProximity         = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    // The pulsing fade marks whichever of the record or listen buttons is active, running until
    // clearAnimation is called in the matching reset method.
    mAlphaAnimation       = new AlphaAnimation(1.0F, 0.1F);
    mAlphaAnimation.setDuration(2000);
    mAlphaAnimation.setRepeatMode(Animation.REVERSE);
    mAlphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);

    // The first character is replaced by the microphone image.
    mMicImageSpan         = new SpannableString(" \n");
    ImageSpan imageSpan   = new ImageSpan(this, R.drawable.ic_ptt);
    mMicImageSpan.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Runs before the text watcher is attached so the send button starts with the microphone image
    // on an empty body.
    resetSendButtonText();
    mMsgBody.addTextChangedListener(this);
    
    setCurrentView(VIEW_MESSAGE);
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    
    Display display = getWindowManager().getDefaultDisplay(); 
    // Takes the smaller of the two sides so attachment sizes do not change with rotation; for
    // example a 480 by 800 display gives 480, and attachments are then limited to 240.
    mScreenWidth = (display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth());
    // In ghost mode a ParticleView is layered over the list with a small dismiss button, and
    // onUserInteraction resets its idle timer on each touch.
    if(Settings.getGhostMode(this)){
      mSurfaceView = (FrameLayout) findViewById(R.id.surface_view);
      mPTView = new ParticleView(this, getListView(), true);
      mSurfaceView.addView(mPTView);
      Button btnDismiss = new Button( this );
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT);
      // The top margin is 50 dp converted to pixels, while the side and bottom margins are raw
      // pixels.
      params.setMargins(20, pixelFromDp(50), 20, 20);
      params.gravity = Gravity.RIGHT;
      btnDismiss.setText( "x" );
      btnDismiss.setLayoutParams(params);
      btnDismiss.setOnClickListener( new View.OnClickListener(){
         @Override
         public void onClick( View v ) { mSurfaceView.setVisibility(View.GONE); }
      });
      mSurfaceView.addView(btnDismiss);
      
    }
    
    mMessageData = MessageData.getInstance(getBaseContext());

    // The launching intent must carry the peer address, the display name and an optional contact
    // lookup key; an empty or missing key later routes the contact menu to the create or add
    // dialog.
    Bundle messageBundle = getIntent().getExtras();
    mFromUrl = messageBundle.getString("fromUrl");
    mName = messageBundle.getString("name");
    mContactKey = messageBundle.getString("contactKey");

    mFromUrlLabel.setText(mName);

    String[] from = {"peer", "text"};

    // The adapter starts with no cursor; MessageQueryTask fills it once the first background query
    // finishes.
    mAdapter = new MessageListAdapter(this, R.layout.message_detail_view_entry,
      null, from, new int[] { R.id.msgNameOrAddress, R.id.msgBody });
    
    setListAdapter(mAdapter);

    mSendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty body turns the send button into the push-to-talk entry point, matching the
        // microphone image set by resetSendButtonText.
        if (0 == mMsgBody.length()) {
          setCurrentView(VIEW_PUSH_TO_TALK);
        }
        else {
          sendMessage();
        }
      }
    });

    MessageMedia.createAttachmentMenu(this, ATTACHMENT_RESULT, mAttachButton);
 
    mMenuButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        ((Activity)mContext).openOptionsMenu();
      }
    });
    
    mEditButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        isEditing = true;
        setCurrentView(VIEW_EDIT);
        checkedMessage.clear();
        mAdapter.notifyDataSetChanged();
      }
    });
    
    mCancelButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        isEditing = false;
        setCurrentView(VIEW_MESSAGE);
        checkedMessage.clear();
        mAdapter.notifyDataSetChanged();
        mCheckBox.setChecked(false);
      }
    });
    
    mDeleteButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        isEditing = false;
        setCurrentView(VIEW_MESSAGE);
        // Each message is read before its row is deleted so its peer and message id are still
        // available for the attachment deletion request; if it cannot be read, only the row is
        // removed.
        for (int rowId:checkedMessage) {
          Message message = mMessageData.getMessageFromId(rowId);
          mMessageData.deleteMessages(rowId);
          if (null != message) {
            MessageInfo msgInfo = new MessageInfo();
            msgInfo.setPeer(message.peer);
            msgInfo.setMsgId(message.messageId);
            msgInfo.setIsReceived(message.isReceived);
            // Deleting the row is done locally, while the service is only asked to remove the
            // attachment files belonging to that message.
            mServiceMessenger.onUIEvent(UIEventID.e_UI_DeleteAttachments, msgInfo);
          }
        }
        checkedMessage.clear();
        mCheckBox.setChecked(false);
      }
    });
    
    mCheckBox.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        if(mCheckBox.isChecked()){
          // Select-all reads every row of this conversation and adds each _id once, skipping ids
          // already checked by hand.
          Cursor cursor = mMessageData.getMessages(mFromUrl);
          while(cursor.moveToNext()){
            int columnIndex = cursor.getColumnIndex("_id");        
            int rowId = cursor.getInt(columnIndex);
            if (!checkedMessage.contains(rowId)) checkedMessage.add(rowId);
          }
          cursor.close();
        }else{
          checkedMessage.clear();
        }
        mAdapter.notifyDataSetChanged();
      }
    });
    
    mPTTDoneButton.setOnClickListener(new View.OnClickListener() {  
      @Override
      public void onClick(View v) { 
        setCurrentView(VIEW_MESSAGE);
      }
    });

    mPTTSpeakerButton.setOnClickListener(new View.OnClickListener() {  
      @Override
      public void onClick(View v) { 
        // The button's selected state is the speakerphone flag. Turning it on plays the current
        // clip at once; turning it off pauses playback until the proximity sensor reports the
        // phone held close.
        boolean isSelected = v.isSelected();
        mAudioManager.setSpeakerphoneOn(!isSelected);
        v.setSelected(!isSelected);
        if (!isSelected) {
          Settings.setBooleanPrefValue(mContext, "wakeLock", false);
          if (null != mAudioPlayTask) mAudioPlayTask.play();
        }
        else {
          if (null != mAudioPlayTask) mAudioPlayTask.pause();
        }
      }
    });

    mRecordButton.setOnClickListener(new View.OnClickListener() { 
      @Override
      public void onClick(View v) { 
        // Playback is stopped before recording so the two tasks never run together.
        resetListeningMode();

        boolean isSelected = v.isSelected();
        // A second press on an active record button ends the recording with stop(false), which
        // keeps the clip and sends it if it is long enough.
        if (isSelected) {
          resetRecordingMode(false);
        }
        else {
          mAudioRecordTask = new AudioRecordTask();
          mAudioRecordTask.execute();

          v.setSelected(true);
          v.startAnimation(mAlphaAnimation);
          // The screen is kept on while recording; resetRecordingMode clears the flag.
          MessageDetailView.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          mListenButton.setVisibility(View.GONE);
          mRecordCancelButton.setVisibility(View.VISIBLE);
        }
      }
    });

    mRecordCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { 
        resetRecordingMode(true);
      }
    });

    mListeningMode = false;

    mListenButton.setOnClickListener(new View.OnClickListener() {  
      @Override
      public void onClick(View v) {
        // Any recording in progress is discarded before listening starts.
        resetRecordingMode(true);

        boolean isSelected = v.isSelected();
        if (isSelected) {
          resetListeningMode();
        }
        else {
          mAudioPlayTask = new AudioPlayTask();
          mAudioPlayTask.execute();
          mListeningMode = true;

          v.setSelected(true);
          v.startAnimation(mAlphaAnimation);
          // The proximity sensor is only listened to while playback is active; resetListeningMode
          // unregisters it.
          registerListeners();
        }
      }
    });
    
    // The first query runs in the background, and the task is stored under mLock because the
    // observer may replace it.
    synchronized (mLock) {
      task = new MessageQueryTask();
      task.execute();
    }
    // Opening the conversation clears its unread badge, and onPause clears it again for messages
    // that arrived while it was open.
    mMessageData.resetBadgeNumber(mFromUrl);

    // Registered last, after the first query has started; each change it reports starts a fresh
    // query.
    mObserver = new MyContentObserver();
    mMessageData.registerObserver(mObserver);
  }

  /**
   * Switches the layout between message, edit and push-to-talk modes by hiding every panel and
   * then showing only those of the requested mode. Leaving or re-entering push-to-talk first stops
   * playback and discards any recording, so no audio task outlives the panel.
   */
  private void setCurrentView(int type) {
    if (mPushToTalkView.getVisibility() == View.VISIBLE) {
      resetListeningMode();
      resetRecordingMode(true);
    }

    mMessageHeaderFrame.setVisibility(View.GONE);
    mMessageView.setVisibility(View.GONE);
    mCheckBoxView.setVisibility(View.GONE);
    mEditButtonsView.setVisibility(View.GONE);
    mPushToTalkView.setVisibility(View.GONE);
    mAttachButton.setVisibility(View.GONE);
    // Rotation is unlocked here for every mode; only the push-to-talk case locks it again below.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    switch (type) {
      case VIEW_MESSAGE :
        mMessageHeaderFrame.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.VISIBLE);
        mAttachButton.setVisibility(View.VISIBLE);
        break;

      case VIEW_EDIT :
        mKeyboardManager.hideSoftInputFromWindow(mMsgBody.getWindowToken(), 0);
        mCheckBoxView.setVisibility(View.VISIBLE);
        mEditButtonsView.setVisibility(View.VISIBLE);
        break;

      case VIEW_PUSH_TO_TALK :
        mMessageHeaderFrame.setVisibility(View.VISIBLE);
        mKeyboardManager.hideSoftInputFromWindow(mMsgBody.getWindowToken(), 0);
        mPushToTalkView.setVisibility(View.VISIBLE);

        // Push-to-talk is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
    }
  }
  
  private int pixelFromDp(float dp){
    final float scale = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel; for example 50 dp at density 1.5 gives 75.0 + 0.5, truncated to
    // 75.
    return (int) (dp * scale + 0.5f);
  }

  /**
   * Sends the typed text and its attachments as a new message with a fresh id, then clears the
   * body. Nothing is sent when no account exists or the body is empty; each case shows its own
   * error instead.
   */
  private void sendMessage() {
    Editable body = mMsgBody.getText();
    if(AccountData.getInstance(mContext).noAccount()) {
      Utils.showErrorDialog(mContext, getString(R.string.alertCannotSendTitle), getString(R.string.alertCannotSend));
    } 
    else if (null == body || 0 == body.length()) {
      Toast.makeText(getApplicationContext(), getString(R.string.alertMsgEmpty), Toast.LENGTH_SHORT).show();
    }
    else {
      String attachments = mMsgBody.getAttachmentString();
      String text = body.toString();

      MessageInfo msgInfo = new MessageInfo(Settings.getNewMsgId(mContext), mFromUrl, text, attachments);
      // The service does the actual delivery; this view only shows the result once the data
      // changes and the observer requeries.
      mServiceMessenger.onUIEvent(UIEventID.e_UI_SendMessage, msgInfo);

      mMsgBody.setText("");
      mMsgBody.clearAttachments();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any cancelled result is ignored for both request codes.
    if (Activity.RESULT_OK == resultCode) {
      if (CONTACT_PICK_RESULT == requestCode) {
        // A picked contact opens the contact editor with this conversation's address added to it,
        // and this view closes; a contact without a lookup key leaves the view as it is.
        String lookupKey = getLookupKey(data.getData());
        if (null != lookupKey) {
          Intent editIntent = new Intent("com.melletra.keywe.ContactEditor");
          editIntent.putExtra("ContactKey", lookupKey);
          editIntent.putExtra("ContactNewAddress", mFromUrl);
          startActivity(editIntent);
          finish();
        }
      }
      else if (ATTACHMENT_RESULT == requestCode) {
        // The attachment is sized to half the screen's short side; a false result means it was
        // refused, reported as a file size problem.
        if (!mMsgBody.setAttachment(data, mScreenWidth / 2)) {
          Toast.makeText(getApplicationContext(), getString(R.string.alertFileSizeTitle), Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Returns the lookup key of the contact at the given URI, or null when the URI is null, the
   * query gives no cursor or the cursor is empty. The cursor is closed in the finally block even
   * if reading it throws.
   */
  private String getLookupKey(Uri contactUri) {
    String lookupKey = null;
    if (null != contactUri) {
      Cursor c = null;
      try {
        c = getContentResolver().query(contactUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);  
        if ((null != c) && c.moveToFirst()) {
          lookupKey = c.getString(0);
        }
      } finally {
        if (null != c) {
          c.close();
        }
      }
    }
    return lookupKey;
  }

  @Override
  public void onBackPressed() {
    // Back leaves the push-to-talk panel first, which also stops its audio, and only closes the
    // activity from the other modes.
    if (mPushToTalkView.getVisibility() == View.VISIBLE) {
      setCurrentView(VIEW_MESSAGE);
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears the missed-message count in the service each time the view comes to the front.
    mServiceMessenger.msgToService(ServiceMessenger.TYPE_RESET_MISSED_IM, null);
    mViewIsVisible = true;
  }
 
  @Override
  public void onPause() {
    super.onPause();
    mMessageData.resetBadgeNumber(mFromUrl);

    // Recording is always discarded on pause, while playback keeps running when listening mode is
    // active.
    if (!mListeningMode) mViewIsVisible = false;
    resetRecordingMode(true);
  }
 
  @Override
  public void onStart() {
    super.onStart();
    // A new messenger is created on every start, since onStop unbinds and drops it; calls made
    // before onServiceConnected may not reach the service.
    mServiceMessenger = new ServiceMessenger(this, this, mMessenger);
  }
 
  @Override
  public void onStop() {
    super.onStop();
    mViewIsVisible = false;
    // Playback stops here, so listening can outlast onPause but not onStop.
    resetListeningMode();

    mServiceMessenger.msgToService(ServiceMessenger.TYPE_MSG_DETAIL_VIEW_UNBIND, null);
    mServiceMessenger.unbindService();
    mServiceMessenger = null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    mMessageData.unregisterObserver(mObserver);
    
    // Cancels a query still pending or running. The adapter's cursor is then closed here because
    // nothing else closes it.
    synchronized (mLock) {
      if (task != null && task.getStatus() != AsyncTask.Status.FINISHED){
        task.cancel(true);
      }
    }

    Cursor cursor = mAdapter.getCursor();
    if (null != cursor) cursor.close();

    // The adapter is detached and dropped after its cursor is closed so the list no longer binds
    // rows from a closed cursor.
    setListAdapter(null);
    mAdapter = null;
  }

  @Override
  public void onUserInteraction() {
   super.onUserInteraction();
   if(mPTView!= null) mPTView.resetIdleTimer();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_CALL, 0, getString(R.string.buttonCall)).setIcon(R.drawable.ic_message_call);
    menu.add(0, MENU_CONTACT, 0, getString(R.string.menuContactInfo)).setIcon(R.drawable.ic_menu_friendslist);
    menu.add(0, MENU_DELETE_THREAD, 0, getString(R.string.menuDeleteThread)).setIcon(R.drawable.ic_menu_close_clear_cancel);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_CALL:
        setCurrentView(VIEW_MESSAGE);
        Intent callIntent = new Intent(mContext, MainTabView.class);
        callIntent.setAction("com.melletra.keywe.ACTION_CALL");
        // The call target is passed to the main tab view as a URI made from the fixed prefix and
        // the peer address, and this view then closes.
        callIntent.setData(Uri.parse("tel:kiwi:" + mFromUrl));
        startActivity(callIntent);
        finish();
        break;

      case MENU_CONTACT:
        // With no stored contact key the user chooses between creating a contact for this address
        // and adding it to an existing contact picked from the address book.
        if (null == mContactKey || 0 == mContactKey.length()) {
          CharSequence[] items = {getString(R.string.buttonCreateContact), getString(R.string.buttonAddToContact)};

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.alertTitleContactNotFound));
          builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
              switch (item) {
                case 0:
                  dialog.dismiss();
                  Intent editIntent = new Intent("com.melletra.keywe.ContactEditor");
                  editIntent.putExtra("ContactNewAddress", mFromUrl);
                  startActivity(editIntent);
                  finish();
                  break;

                case 1:
                  dialog.dismiss();
                  Intent contactPick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                  // The picked contact comes back through onActivityResult under
                  // CONTACT_PICK_RESULT.
                  startActivityForResult(contactPick, CONTACT_PICK_RESULT);
                  break;
              }
            }
          });
          AlertDialog aDialog = builder.create();
          aDialog.setOwnerActivity(this);
          aDialog.show();
        }
        else {
          Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, mContactKey);
          // The key is resolved to a current contact URI; if no contact is found, nothing happens
          // and the view stays open.
          Uri contactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), lookupUri);
          if (null != contactUri) {
            Intent editIntent = new Intent(Intent.ACTION_VIEW, contactUri);
            startActivityForResult(editIntent, 0);
            finish();
          }
        }
        break;

      case MENU_DELETE_THREAD:      
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.drawable.ic_dialog_alert);
        alertDialog.setTitle(getString(R.string.alertDeleteThreadTitle));
        alertDialog.setMessage(getString(R.string.alertDeleteThread));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buttonDelete), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            MessageInfo msgInfo = new MessageInfo();
            msgInfo.setPeer(mFromUrl);
            // All rows of this peer are deleted, and the service gets a MessageInfo carrying only
            // the peer, without a message id.
            mMessageData.deleteMessages(mFromUrl);
            mServiceMessenger.onUIEvent(UIEventID.e_UI_DeleteAttachments, msgInfo);
          }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        alertDialog.show();
        break;
    }
    return true;
  }

  /**
   * Shows the microphone image when the body is empty and the send label otherwise. The button's
   * tag records which one is showing, so text is only reassigned when the body changes between
   * empty and non-empty, not on every keystroke.
   */
  private void resetSendButtonText() {
    if (0 == mMsgBody.length()) {
      if (null == mSendButton.getTag()) {
        mSendButton.setText(mMicImageSpan);
        mSendButton.setTag(mMicImageSpan);
      }
    }
    else {
      if (null != mSendButton.getTag()) {
        mSendButton.setText(getString(R.string.buttonSend));
        mSendButton.setTag(null);
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    // Only the final text matters for the button, so the other two watcher callbacks stay empty.
    resetSendButtonText();
  }

  /**
   * Ends any recording and restores the record controls. With cancel true the task is cancelled
   * and its file deleted; with false it stops normally and sends a clip of two seconds or more.
   * The field is cleared at once so timeUpdate stops refreshing the label.
   */
  private void resetRecordingMode(boolean cancel) {
    if (null != mAudioRecordTask) {
      mAudioRecordTask.stop(cancel);
      mAudioRecordTask = null;
    }
    mRecordButton.setSelected(false);
    mRecordButton.clearAnimation();
    mRecordButton.setText(R.string.buttonRecord);
    MessageDetailView.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mRecordCancelButton.setVisibility(View.GONE);
    mListenButton.setVisibility(View.VISIBLE);
  }

  /**
   * Stops playback and the proximity sensor, empties the play queue and restores the listen
   * button. Cancelling with interruption wakes the task from its one-second sleeps so it can
   * release its player.
   */
  private void resetListeningMode() {
    mListeningMode = false;
    unregisterListeners();
    if (null != mAudioPlayTask) {
      mAudioPlayTask.cancel(true);
      mAudioPlayTask = null;
    }
    mPlayList.clear();
    mListenButton.setSelected(false);
    mListenButton.clearAnimation();
    mListenButton.setText(R.string.buttonListen);
    
    Settings.setBooleanPrefValue(mContext, "wakeLock", false);
  }

  /**
   * Plays the queued clips one at a time on a background thread. It polls mPlayList about once a
   * second, prepares each file on the voice call stream, then waits in one-second steps, starting
   * or pausing the player according to readyMode until the clip completes or the task is
   * cancelled.
   */
  private class AudioPlayTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set by the player's completion listener and reset before each clip, it ends the inner
     * waiting loop.
     */
    private boolean completed;
    /**
     * Whether playback may run now; the speaker button and the proximity sensor switch it through
     * play and pause.
     */
    private boolean readyMode;
    private MediaPlayer mediaPlayer;
    /**
     * Text for the listen button, set from the background thread and applied on the UI thread by
     * msgUpdate.
     */
    private String uiMsg = null;

    private Runnable msgUpdate = new Runnable() {
      @Override
      public void run() {
        mListenButton.setText(uiMsg);
      }
    };

    public void pause() {
      readyMode = false;
    }

    public void play() {
      readyMode = true;
    }

    /**
     * Views may only be changed on the UI thread, so the text is stored and the view posts the
     * update.
     */
    private void updateUI(String msg) {
      uiMsg = msg;
      mListenButton.post(msgUpdate);
    }
    
    private void showPlayInstruction() {
      Handler h = new Handler(mContext.getMainLooper());
      h.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mContext, getString(R.string.pttMsgInstrPlay), Toast.LENGTH_LONG).show();
        }
      });
    }

    private String formatTime(long timeInMS) {
      long seconds = timeInMS / 1000 ;
      long minutes = seconds / 60 ;
      long secondsRemain = seconds % 60 ;
      return (String.format("%02d:%02d", minutes, secondsRemain));
    }

    @Override
    protected Void doInBackground(Void... params) {
      mediaPlayer = new MediaPlayer();
      boolean showInstr = true;
       
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) { completed = true; }
      });

      // With the speakerphone already on, playback starts without waiting for the proximity
      // sensor.
      if (mPTTSpeakerButton.isSelected()) {
        readyMode = true;
      }

      while (!isCancelled()) {
        updateUI(getString(R.string.pttMsgWait));

        if (!mPlayList.isEmpty()) {
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

          try {
            mediaPlayer.setDataSource(mPlayList.remove());
            mediaPlayer.prepare();
          }
          catch (Exception e) {
            mediaPlayer.reset();
            continue;
          }

          updateUI(getString(R.string.pttMsgReady));

          long readyTime = System.currentTimeMillis();
          completed = false;
          while (!isCancelled() && !completed) {
            if (readyMode && !mediaPlayer.isPlaying()) { 
              mediaPlayer.start();
              showInstr = false;
              updateUI(getString(R.string.pttMsgPlay));
            }
            else
            if (!readyMode && mediaPlayer.isPlaying()) { 
              mediaPlayer.pause();
              updateUI(getString(R.string.pttMsgPause));
            }

            try {
              Thread.sleep(1000);
            }
            catch (InterruptedException e) {
              e.printStackTrace();
            }

            // If a clip has been ready for more than five seconds without ever playing, a hint is
            // shown once; after any clip has started, the hint is never shown again.
            if (showInstr && (System.currentTimeMillis() - readyTime) > 5000) {
              showPlayInstruction();
              showInstr = false;
            }
          }

          try {
            // stop can throw when the player never started, for example when the task was
            // cancelled while paused; reset afterwards makes the player reusable either way.
            mediaPlayer.stop();
          }
          catch (IllegalStateException e) {
             e.printStackTrace();
          }
          catch (RuntimeException e) {
            e.printStackTrace();
          }
          mediaPlayer.reset();
        }

        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // A status update still waiting to be posted is removed before the player is released.
      mListenButton.removeCallbacks(msgUpdate);
      mediaPlayer.release();
      return null;
    }
  }

  /**
   * Records one clip from the microphone to a fixed file in the message folder and sends it as an
   * audio attachment when recording ends normally. The same file name is used for every recording,
   * so each new clip replaces the previous file.
   */
  private class AudioRecordTask extends AsyncTask<Void, Void, Void> {
    private boolean stopRecording;
    private long startTime = 0;
    String audioFile = Utils.getMessageFilePath(mContext) + "/" + "recorded.mp4";
    /**
     * Attachment string in the form path, size, type; getPTTAudioFile later reads the first and
     * third fields of this form.
     */
    String attachment = audioFile + "," + 0 + ",x-audio/mp4";
    /**
     * Taken when the task is made, as onStop clears the field while a stopped clip may still be sent.
     */
    ServiceMessenger messenger = mServiceMessenger;

    /**
     * false asks the recording loop to end and keep the clip; true cancels the task, which
     * discards it.
     */
    public void stop(boolean cancel) {
      if (!cancel) {
        stopRecording = true;
      }
      else {
        cancel(true);
      }
    }

    /**
     * Formats the time since startTime as minutes and seconds; for example 125000 ms gives 125 s,
     * which is 2 minutes and 5 seconds, shown as 02:05.
     */
    private String timeElapsed(long startTime) {
      long seconds = (System.currentTimeMillis() - startTime) / 1000 ;
      long minutes = seconds / 60 ;
      long secondsRemain = seconds % 60 ;
      return (String.format("%02d:%02d", minutes, secondsRemain));
    }

    private Runnable timeUpdate = new Runnable() {
      @Override
      public void run() {
        // The label is only updated while this recording is still the current one and has not been
        // stopped or cancelled.
        if (!stopRecording && null != mAudioRecordTask && !mAudioRecordTask.isCancelled()) {
          mRecordButton.setText(timeElapsed(startTime));
        }
      }
    };

    @Override
    protected Void doInBackground(Void... params) {
      stopRecording = false;
      MediaRecorder recorder = new MediaRecorder();

      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setOutputFile(audioFile);

      try {
        recorder.prepare();
        recorder.start();   
        startTime = System.currentTimeMillis();
      }
      catch (Exception e) {
        recorder.reset();
        recorder.release();
        return null;
      }
      
      boolean caughtException = false;
      mRecordButton.post(timeUpdate);

      // The elapsed time on the record button is refreshed about once a second until stop or
      // cancel.
      while (!isCancelled() && !stopRecording) {
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        mRecordButton.post(timeUpdate);
      }
      mRecordButton.removeCallbacks(timeUpdate);

      try {
        recorder.stop();
      }
      catch (IllegalStateException e) {
         e.printStackTrace();
         caughtException = true;
      }
      catch (RuntimeException e) {
        e.printStackTrace();
        caughtException = true;
      }

      recorder.reset();
      recorder.release();

      // Recordings shorter than two seconds are discarded.
      long duration = System.currentTimeMillis() - startTime;
      File fileToSend = new File(audioFile);
      // A cancelled task, a failed stop, or a recording under two seconds deletes the file; for
      // example pressing record again after 1.5 s gives a duration of 1500 ms, so nothing is sent.
      if (isCancelled() || caughtException || duration < 2000) {
        fileToSend.delete();
      }

      if (fileToSend.exists()) {
        // For the pro version the attachment string is prefixed with an asterisk before sending.
        if (Utils.isProVersion(mContext)) {
          attachment = "*" + attachment;
        }
        MessageInfo msgInfo = new MessageInfo(Settings.getNewMsgId(mContext), mFromUrl, "", attachment);
        messenger.onUIEvent(UIEventID.e_UI_SendMessage, msgInfo);
      }
      return null;
    }
  }

  /**
   * Binds each message row as a received or sent chat bubble with links, attachments, status and
   * date. It also listens on a transparent overlay frame above each bubble, whose tag is the
   * bubble's text view, and on the row checkbox, which has no tag, and it receives attachment taps
   * through the Attachment callback.
   */
  private class MessageListAdapter extends SimpleCursorAdapter implements View.OnClickListener,
    View.OnCreateContextMenuListener, View.OnTouchListener, Attachment {

    private MotionEvent mActionUpEvent = null;
    /**
     * Matches kiwi: addresses up to the next whitespace; each match already starts with the
     * scheme, so the link target is the matched text itself.
     */
    private Pattern mAddressPattern = Pattern.compile("kiwi:[\\S]+");

    private Linkify.MatchFilter mLinkFilter = new Linkify.MatchFilter() {
    @Override
    public boolean acceptMatch(CharSequence s, int start, int end) {
      boolean isKiwiScheme = false;
      if (5 <= start) {
        char last = s.charAt(start - 1);
        if (':' == last && "kiwi:".equals(s.subSequence(start - 5, start).toString())) {
          isKiwiScheme = true;
        }
        else if ('/' == last && 7 <= start && "kiwi:".equals(s.subSequence(start - 7, start - 2).toString())) {
          isKiwiScheme = true;
        }
        if (isKiwiScheme) {
          CharSequence pattern = s.subSequence(start, end);
          if (Patterns.EMAIL_ADDRESS.matcher(pattern).matches() || Patterns.PHONE.matcher(pattern).matches()) {
            return false;
          }
        }
      }
      return true;
    }};

    public MessageListAdapter(Context context, int layout,  Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
      // A Message is built from the cursor columns on every bind; its rowId is the database _id
      // that selection and deletion use.
      Message msg = new Message(cursor.getString(cursor.getColumnIndex("message_id")), 
                  cursor.getString(cursor.getColumnIndex("peer")), 
                  (cursor.getInt(cursor.getColumnIndex("received")) != 0), 
                  cursor.getString(cursor.getColumnIndex("text")), 
                  cursor.getLong(cursor.getColumnIndex("date")), 
                  cursor.getString(cursor.getColumnIndex("attachments")), 
                  cursor.getInt(cursor.getColumnIndex("status")));

      msg.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
      
      // Child views are looked up once per recycled row and kept in a ViewHolder stored as the
      // row's tag.
      ViewHolder holder = (ViewHolder) v.getTag();
      if (null == holder) {
        holder = new ViewHolder();
        holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        holder.recvBodyText = (TextView) v.findViewById(R.id.msgBodyLeft);
        holder.recvBodyText.setTextColor(Color.BLACK);
        holder.sendBodyText = (TextView) v.findViewById(R.id.msgBodyRight);
        holder.sendBodyText.setTextColor(Color.BLACK);
        holder.recvBodyContainer = (RelativeLayout) v.findViewById(R.id.msgBodyLeftContainer);
        holder.sendBodyContainer = (RelativeLayout) v.findViewById(R.id.msgBodyRightContainer);
        holder.sendStatusText = (TextView) v.findViewById(R.id.msgStatus);
        holder.dateText = (TextView) v.findViewById(R.id.msgTime);
        holder.recvOverlay = (FrameLayout) v.findViewById(R.id.overlayLeft);
        holder.sendOverlay = (FrameLayout) v.findViewById(R.id.overlayRight);
        holder.recvOverlayImage = (ImageView) v.findViewById(R.id.overlayLeftImage);
        holder.sendOverlayImage = (ImageView) v.findViewById(R.id.overlayRightImage);
        holder.recvBodyContainer.setPadding(0, 0, bubblePadding, 0);
        holder.sendBodyContainer.setPadding(bubblePadding, 0, 0, 0);
        holder.recvOverlay.setBackgroundColor(Color.TRANSPARENT);
        holder.sendOverlay.setBackgroundColor(Color.TRANSPARENT);
        holder.sendBodyText.setLinkTextColor(Color.parseColor("#004479"));
        holder.recvBodyText.setLinkTextColor(Color.parseColor("#004479"));
        holder.recvBodyText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.sendBodyText.setMovementMethod(LinkMovementMethod.getInstance());
        
        v.setTag(holder);
      }
      
      // UI toggle edit mode changes:
      holder.rowId = msg.rowId;
      if(!isEditing){  
          holder.checkBox.setVisibility(View.GONE);
      }else{
        holder.checkBox.setVisibility(View.VISIBLE);
        // The check state comes from checkedMessage, not the recycled view, so a reused row shows
        // the right state for its own message.
        holder.checkBox.setChecked(checkedMessage.contains(holder.rowId));
        holder.checkBox.setOnClickListener(this);
      }
      
      TextView bodyText;
      FrameLayout overlay;
      ImageView overlayImage;

      if (msg.isReceived) {
        holder.recvBodyContainer.setVisibility(View.VISIBLE);
        // The text of the unused bubble is cleared so a recycled row never shows the previous
        // message's text.
        holder.sendBodyText.setText("");
        holder.sendBodyContainer.setVisibility(View.GONE);
        holder.sendStatusText.setVisibility(View.GONE);
        bodyText = holder.recvBodyText;
        overlay = holder.recvOverlay;
        overlayImage = holder.recvOverlayImage;
      }
      else {
        holder.recvBodyText.setText("");
        holder.recvBodyContainer.setVisibility(View.GONE);
        holder.sendBodyContainer.setVisibility(View.VISIBLE);
        holder.sendStatusText.setVisibility(View.VISIBLE);
        bodyText = holder.sendBodyText;
        overlay = holder.sendOverlay;
        overlayImage = holder.sendOverlayImage;
        setSendStatus(holder.sendStatusText, msg.status);
      }
      
      // onClick and the context menu read the message back from this tag.
      bodyText.setTag(msg);


      // With attachments the text is built by MessageMedia at half the screen's short side, and
      // taps on attachments come back to onFileClick.
      if (null != msg.attachments && 0 != msg.attachments.length()) {
        bodyText.setText(MessageMedia.getTextWithAttachments(mContext, 
                  msg.isReceived, 
                  msg.text, 
                  msg.attachments, 
                  mScreenWidth / 2, 
                  false,
                  this));
      }
      else {
        bodyText.setText(msg.text);
      }

      // Mail and phone links conflict with the kiwi scheme, so they are added separately through a filter.

      Linkify.addLinks(bodyText, Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
      Linkify.addLinks(bodyText, Patterns.EMAIL_ADDRESS, "mailto:", mLinkFilter, null);
      Linkify.addLinks(bodyText, Patterns.PHONE, "tel:", mLinkFilter, null);
      Linkify.addLinks(bodyText, mAddressPattern, "kiwi:");

      // The overlay passes its touches to this text view, found again through its tag in onTouch,
      // onClick and the context menu.
      overlay.setTag(bodyText);
      overlay.setOnCreateContextMenuListener(this);
      overlay.setOnTouchListener(this);
      overlay.setOnClickListener(this);

      overlayImage.setImageDrawable(null);
      // Status 1000: attachment held back without Wi-Fi; 1001, 2, 5, 6: failures.
      if (Constants.MESSAGE_STATUS_PENDING == msg.status) {
        // A held-back message has no context menu and no touch forwarding, so a tap goes straight
        // to onClick, which offers to process its attachments.
        overlay.setOnCreateContextMenuListener(null);
        overlay.setOnTouchListener(null);
        overlayImage.setImageResource(R.drawable.data_cell);
        overlayImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        overlayImage.setPadding(7, 7, 7, 7);
      }
      else
      if (Constants.MESSAGE_STATUS_SEND_RECV_ERROR == msg.status ||
        Constants.MESSAGE_STATUS_FAILED_TO_SEND == msg.status ||
        Constants.MESSAGE_STATUS_NOT_FOUND == msg.status ||
        Constants.MESSAGE_STATUS_NO_RESPONSE == msg.status) {
        overlayImage.setImageResource(R.drawable.error_download);
        overlayImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT));

        if (msg.isReceived) {
          overlayImage.setPadding(5, 10, 10, 5);
        }
        else {
          overlayImage.setPadding(5, 10, 20, 5);
        }
      }
     
      String dateString = Utils.getDateTime(new Date(msg.date));
      holder.dateText.setText(dateString);
    }

    /**
     * Shows the delivery state under a sent bubble; any status not listed here leaves the text
     * empty.
     */
    private void setSendStatus(TextView view, int status) {
      String msg = "";
      switch (status) {
        case Constants.MESSAGE_STATUS_SEND_RECV_ERROR:
        case Constants.MESSAGE_STATUS_FAILED_TO_SEND:
          msg = getString(R.string.messageStatusFailure);
          break;

        case Constants.MESSAGE_STATUS_NOT_FOUND:
          msg = getString(R.string.messageStatusNoUser);
          break;

        case Constants.MESSAGE_STATUS_NO_RESPONSE:
          msg = getString(R.string.messageStatusNoResponse);
          break;

        case Constants.MESSAGE_STATUS_PENDING:
          msg = getString(R.string.messageStatusNoWifi);
          break;

        case Constants.MESSAGE_STATUS_DELIVERED:
          msg = getString(R.string.messageStatusDelivered);
          break;
      }
      view.setText(msg);
    }

    /**
     * Asks whether to process a held-back attachment anyway; the prompt names download for
     * received messages and send for sent ones, and Yes passes the request to the service.
     */
    private void showAttachmentDialog(Message msg) {
      MessageInfo msgInfo = new MessageInfo();
      msgInfo.setPeer(msg.peer);
      msgInfo.setMsgId(msg.messageId);
      msgInfo.setIsReceived(msg.isReceived);

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
      dialogBuilder.setTitle(getString(R.string.alertNoWifiTitle));
      dialogBuilder.setMessage(String.format(getString(R.string.alertNoWifi), msg.isReceived ?
                 getString(R.string.buttonDownload) : 
                 getString(R.string.buttonSend)));

      dialogBuilder.setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          mServiceMessenger.onUIEvent(UIEventID.e_UI_ProcessAttachments, msgInfo);
        }
      });

      dialogBuilder.setNegativeButton(getString(R.string.buttonNo), null);
      dialogBuilder.create().show();
    }

    /**
     * A view without a tag is a row checkbox, found through the ViewHolder on its parent row;
     * otherwise it is a bubble overlay. An overlay click on a held-back message opens the
     * attachment dialog, and any other click replays the saved ACTION_UP on the text view so links
     * and attachments react.
     */
    @Override
    public void onClick(View v) {
      TextView textView = (TextView)v.getTag();
      if (null == textView) {
        View parentView = (View)v.getParent();
        ViewHolder holder = (ViewHolder) parentView.getTag();
        Integer value = holder.rowId ;
        if(holder.checkBox.isChecked()){
          checkedMessage.add(value);       
        }else if(checkedMessage.contains(value)){
          // value is an Integer, so this removes that element rather than the item at index value.
          checkedMessage.remove(value);
        }
      }else {
        Message msg = (Message)textView.getTag();
        if (null != msg && Constants.MESSAGE_STATUS_PENDING == msg.status) {
          showAttachmentDialog(msg);
        }
        else
        if (null != mActionUpEvent) {
          textView.dispatchTouchEvent(mActionUpEvent);
          mActionUpEvent = null;
        }
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      final TextView textView = (TextView) v.getTag();

      // Each menu item reads the message from the text view when chosen, not when the menu is
      // built.
      menu.add(getString(R.string.messageActionCopy)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
        @Override  
        public boolean onMenuItemClick(MenuItem item) {
          Message msg = (Message)textView.getTag();
          ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
          clipboard.setText(msg.text);
          return false;
        }  
      });

      menu.add(getString(R.string.messageActionForward)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override  
        public boolean onMenuItemClick(MenuItem item) {
          Message msg = (Message)textView.getTag();
          Bundle extras = new Bundle();
          extras.putString("text", msg.text);
          // Replacing x-audio with audio means the forwarded attachment type no longer starts with
          // x-audio, the prefix onFileClick sends to push-to-talk playback.
          extras.putString("attachments", null != msg.attachments ? msg.attachments.replace("x-audio", "audio") : null);
          Intent forwardIntent = new Intent("com.melletra.keywe.MessageComposeView.sendto");
          forwardIntent.putExtras(extras);
          startActivity(forwardIntent);
          finish();
          return false;
        }  
      });
    
      menu.add(getString(R.string.messageActionDelete)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
        @Override  
        public boolean onMenuItemClick(MenuItem item) {
          Message message = (Message)textView.getTag();
          mMessageData.deleteMessages(message.rowId);

          MessageInfo msgInfo = new MessageInfo();
          msgInfo.setPeer(message.peer);
          msgInfo.setMsgId(message.messageId);
          msgInfo.setIsReceived(message.isReceived);
          mServiceMessenger.onUIEvent(UIEventID.e_UI_DeleteAttachments, msgInfo);
          return false;
        }  
      });

      // A saved ACTION_UP is discarded once the menu opens so a later click cannot replay it.
      if (null != mActionUpEvent) {
        mActionUpEvent.recycle();
        mActionUpEvent = null;
      }
    }

    /**
     * Forwards down and move events to the text view and dims its background to show the press.
     * ACTION_UP is copied and held back for onClick to replay, and ACTION_CANCEL drops the copy.
     * Returning false leaves click and long-click handling on the overlay working.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      TextView textView = (TextView)v.getTag();
      int action = event.getAction();
      if (action == MotionEvent.ACTION_UP) {
        mActionUpEvent = MotionEvent.obtain(event);
        textView.getBackground().setAlpha(0xFF);
      }
      else if (action == MotionEvent.ACTION_CANCEL) {
        if (null != mActionUpEvent) {
          mActionUpEvent.recycle();
          mActionUpEvent = null;
        }
        textView.getBackground().setAlpha(0xFF);
      }
      else {
        textView.dispatchTouchEvent(event);
        textView.getBackground().setAlpha(0x96);
      }
      return false;
    }

    @Override
    public void onFileClick(View v, String file, String type, boolean viewOnly) {
      // The type's first segment picks the route; for example x-audio/mp4 gives x-audio, which
      // plays in push-to-talk, while other types are viewed or offered in an action dialog.
      if ("x-audio".equals(type.split("/")[0])) {
        // The panel is opened and listening started only once; further taps just add files to the
        // queue.
        if (!mListeningMode) {
          setCurrentView(VIEW_PUSH_TO_TALK);
          mListenButton.performClick();
        }
        // A file is queued at most once while it is still waiting, though it can be queued again
        // after it has been taken for playing.
        if (!mPlayList.contains(file)) {
          mPlayList.add(file);
        }
      }
      else {
        if (viewOnly) {
          MessageMedia.viewFile(mContext, file, type);
        }
        else {
          MessageMedia.showActionDialog(mContext, file, type);
        }
      }
    }
  }
  
  /**
   * Runs the conversation query off the UI thread and swaps the resulting cursor into the adapter
   * on the UI thread. A cancelled task closes its own cursor in onCancelled, so only the cursor of
   * a finished task reaches the adapter.
   */
  private class MessageQueryTask extends AsyncTask<Void, Void, Void> {
    Cursor newCursor = null;
    protected Void doInBackground(Void... args) {
      newCursor = mMessageData.getMessages(mFromUrl);
      return null;
    }
    
    protected void onPreExecute() {}
    protected void onCancelled(){
      if (null != newCursor) newCursor.close();
    }
    
    /**
     * Runs on the main thread. changeCursor closes the previous cursor. task is cleared only if no
     * newer query has taken its place.
     */
    protected void onPostExecute(Void result) {
      mAdapter.changeCursor(newCursor);
      mAdapter.notifyDataSetChanged();
      synchronized (mLock) {
        if (task == this) task = null;
      }
    }
  }
  
  /**
   * Reacts to changes in MessageData by starting a new query. It is built with no handler, so
   * onChange is not tied to the UI thread, and all access to task goes through mLock.
   */
  private class MyContentObserver extends ContentObserver {
    public MyContentObserver() { super(null); }
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      synchronized (mLock) {
        // A change arriving while a query is pending or running cancels it and starts another, so
        // the change is not lost.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED){
          task.cancel(true);
        }
        task = new MessageQueryTask();
        task.execute();
      }
    }
  }
  
  private class ViewHolder {
    CheckBox      checkBox;
    int           rowId;
    TextView      recvBodyText;
    RelativeLayout recvBodyContainer;
    TextView      sendBodyText;
    RelativeLayout sendBodyContainer;
    TextView      sendStatusText;
    TextView      dateText;
    FrameLayout   recvOverlay;
    FrameLayout   sendOverlay;
    ImageView     recvOverlayImage;
    ImageView     sendOverlayImage;
  }

  /**
   * The most recent query task; it is set back to null when that task finishes, unless a newer one
   * has already replaced it.
   */
  private MessageQueryTask task = null;
  private MyContentObserver mObserver;

  /**
   * The handler is created with the activity, on the UI thread, and carries messages from the
   * service; messages it does not recognise are ignored.
   */
  private Messenger mMessenger = new Messenger(new Handler() {
    @Override
    public synchronized void handleMessage(android.os.Message msg) {
      switch (msg.what) {
      case MSG_FILE_PROGRESS:
        setProgress((FileProgressInfo) msg.obj);
        break;
      case MSG_CONTENT_UPDATE:
        contentUpdate((Message) msg.obj);
        break;
      }
    }
  });
  
  /**
   * While listening, a new audio clip from this peer is added to the play queue unless it is
   * already waiting there; other content and other peers are ignored.
   */
  private void contentUpdate(Message msg) {
    if (mListeningMode) {
      String audioFile = getPTTAudioFile(msg.peer, msg.attachments);
      if (null != audioFile && !mPlayList.contains(audioFile)) {
        mPlayList.add(audioFile);
      }
    }
  }
  
  /**
   * Progress from 0 to 100 shows the bar with that value; any other value, such as -1 or 101,
   * resets and hides it. Updates with a null or empty file name are ignored.
   */
  private void setProgress(FileProgressInfo fi) {
    if (null != fi && null != fi.file && 0 != fi.file.length()) {
      if (fi.progress >= 0 && fi.progress <= 100) {
        if (View.VISIBLE != mProgressBar.getVisibility()) {
          mProgressBar.setVisibility(View.VISIBLE);
        }
        mProgressBar.setProgress(fi.progress);
      }
      else
      if (View.GONE != mProgressBar.getVisibility()) {
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);
      }
    }
  }

  private void registerListeners() {
    mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
  }

  private void unregisterListeners() {
    mSensorManager.unregisterListener(this);
  }
  
  /**
   * Returns the path of a voice clip from this peer, or null. Only the first attachment is
   * checked: for example path/a.mp4,0,x-audio/mp4;more splits on the semicolon, the first item
   * splits into three comma fields, the third equals x-audio/mp4, and path/a.mp4 is returned.
   */
  private String getPTTAudioFile(String peer, String attachStr) {
    String s = null;
    if (mFromUrl.equals(peer) && null != attachStr && 0 != attachStr.length()) {
      String[] attachItems = attachStr.split(";");
      String[] info = attachItems[0].split(",");

      if (3 == info.length && "x-audio/mp4".equals(info[2])) {
        s = info[0];
      }
    }
    return s;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // The first proximity value is the distance; readings above 5.0 count as away from the ear and
    // pause playback, and 5.0 or less counts as close and plays it.
    float distance = event.values[0];
    // With the speakerphone on, the sensor is ignored and playback follows the speaker button
    // alone.
    if (!mPTTSpeakerButton.isSelected()) {
      if (distance > 5.0) {
        Settings.setBooleanPrefValue(mContext, "wakeLock", false);
        if (null != mAudioPlayTask) mAudioPlayTask.pause();
      }
      else {
        Settings.setBooleanPrefValue(mContext, "wakeLock", true);
        if (null != mAudioPlayTask) mAudioPlayTask.play();
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onServiceConnected() {
    // Tells the service that this conversation view is bound; onStop sends the matching unbind
    // before disconnecting.
    mServiceMessenger.msgToService(ServiceMessenger.TYPE_MSG_DETAIL_VIEW_BIND, null);
    // onResume's reset was dropped if the messenger from onStart was not connected yet.
    mServiceMessenger.msgToService(ServiceMessenger.TYPE_RESET_MISSED_IM, null);
  }
}
