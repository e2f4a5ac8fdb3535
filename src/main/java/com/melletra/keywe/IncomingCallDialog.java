/*
 * Shows the incoming-call screen as a dialog over the current activity, reusing the in-call layout
 * with the incoming-call button stub. onCreate fills in the caller's name and photo through a
 * ContactQueryTask. It also wires the accept, reject and reply-by-message buttons, each of which
 * sends a UI event through the ServiceMessenger singleton. A button closes the dialog only when
 * its deciding event call returns false. dismiss then releases the photo drawable and cancels the
 * lookup.
 */
package com.melletra.keywe;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletra.keywelib.MessageInfo;
import com.melletra.keywelib.UIEventID;

import java.util.Date;

/**
 * Sequence of execution for incoming call Activity
 * <p>
 * It starts when KeyWe UI application detects a "call invite".
 * No new Activity is created for this. This class create an Incoming Call view 
 * Dialog box and display it over Current working Activity.
 * <p>
 * The button clicks in this views are listened and the respective accept
 * or reject events are called using ServiceMessenger instance. 
 */
public class IncomingCallDialog extends Dialog {
	
	private Button                 mAcceptButton;
	private Button                 mRejectButton;
	private Button                 mMsgReplyButton;
	private FrameLayout 		   mIncallLayout;
	private TextView               mCallerName;
	private ImageView              mCallerPhoto ;
	private ImageButton            mLockButton;
	
	private Context                mContext;
	/**
	 * Bundle from the constructor; onCreate reads the caller's address from its callerAddress key.
	 */
	private Bundle                 mCallerUrl;
    private ServiceMessenger       mServiceMessenger ;
    private ContactQueryTask       mContactQueryTask;

  	/**
	 * Incoming call Dialog
	 * @param context
	 * @param callerUrl
	 */
	protected IncomingCallDialog(Context context, Bundle callerUrl) {
		super(context, android.R.style.Theme);
		mContext      = context;
		mCallerUrl    = callerUrl;
        mContactQueryTask = null ;
        // A window feature must be requested before any content is set, so it is done here, ahead
        // of setContentView in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incall_view);
      	
        mIncallLayout = (FrameLayout) findViewById(R.id.inCallViewLayout);        
        mIncallLayout.setBackgroundResource(R.drawable.gradient_background);
        
        ViewStub stubImport = (ViewStub) findViewById(R.id.stub_incomingcall_button);
        stubImport.inflate();
        
        mAcceptButton = (Button) findViewById(R.id.accept);
        mRejectButton = (Button) findViewById(R.id.reject);
        mMsgReplyButton = (Button) findViewById(R.id.messageReply);
        
        mCallerPhoto  = (ImageView) findViewById(R.id.peerPhoto);
        mCallerName   = (TextView) findViewById(R.id.peerName);
        mLockButton   = (ImageButton) findViewById(R.id.lockButton);
        
        ImageView drawerHandle = (ImageView) findViewById(R.id.handle);
        drawerHandle.setVisibility(View.VISIBLE);
        
        mServiceMessenger = ServiceMessenger.getInstance(mContext) ; 
      
      	// The layout's certificate button is disabled and taken out of layout with GONE for an
      	// incoming call.
      	mLockButton.setEnabled(false);
      	mLockButton.setVisibility(View.GONE);
        
        mCallerPhoto.setImageDrawable(SimpleImageCache.get(
        		getContext().getResources(), R.drawable.bust));
        
        // An empty address skips the lookup and leaves the caller name as the layout gives it.
        final String callerAddress = mCallerUrl.getString("callerAddress");
        if( callerAddress.length()> 0){
        	mContactQueryTask = ContactQueryTask.createTask(getContext(), 
        												mCallerName, 
        												callerAddress, false, 
        												mCallerPhoto, 200, true);
        }
        // Unlike the in-call dialog, this also turns the screen on, so an incoming call wakes the
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        					 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
      	mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {        	
        		// Accept sends Boolean.TRUE as the payload; reject below sends the same event with
        		// null.
        		if ( mServiceMessenger.onUIEvent(
        				UIEventID.e_UI_CallAccepted,Boolean.TRUE)
									== false )
										dismiss() ;
            } 
      	});
      	
      	mRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if ( mServiceMessenger.onUIEvent(
        				UIEventID.e_UI_CallAccepted, null) == false )
										dismiss() ;
            }
        });
        
        mMsgReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	    		// This first event's result is not checked; only the send below decides whether
	    		// the dialog closes.
	    		mServiceMessenger.onUIEvent(UIEventID.e_UI_CallAccepted, null) ;
	    		StringBuffer replyText = new StringBuffer() ;
	    		// The reply is the current date-time, a colon and a newline, followed by the
	    		// callMessageReply preference text.
	    		replyText.append ( Utils.getDateTime(new Date()) ).append( ":\n" ) ;
				replyText.append(
						Settings.getStringPrefValue(	mContext,
						"callMessageReply" ) ) ;
				final MessageInfo replyMsg = new MessageInfo ( 
		    			Settings.getNewMsgId( mContext ), 
		    												callerAddress, 
		    			replyText.toString() , "" ) ;
        		if ( mServiceMessenger.onUIEvent(
        				UIEventID.e_UI_SendMessage, replyMsg) == false )
										dismiss() ;
            } 
      	});
    }
    
    @Override
    public void dismiss() {
    	super.dismiss() ;
    	if ( mCallerPhoto != null && mCallerPhoto.getDrawable() != null )
    		mCallerPhoto.getDrawable().setCallback(null);
   
    	mCallerPhoto = null ;
    	
    	if(mContactQueryTask != null) 
    		mContactQueryTask.cancel(true) ;
    }

    @Override
    public void onBackPressed() {
    	
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening a search over the incoming-call
        // screen.
        return false;
    }
}
