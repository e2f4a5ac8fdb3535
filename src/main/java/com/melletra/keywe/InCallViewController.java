/*
 * Shows the in-call screen as a non-cancelable dialog without a title bar and keeps it in step
 * with the call service. onCreate inflates the shared layout and builds a panel of info, mute and
 * speaker buttons. It also wires the hangup and certificate buttons. updateDialog must run after
 * onCreate, on the UI thread, to fill the labels from each new call-info Bundle. Button taps reach
 * the service through the ServiceMessenger singleton, and the mute and speaker flags mirror what
 * was last sent to it. The info button and the call-info table flip the panel area with a two-half
 * 3D rotation, and dismiss releases drawables, cancels the contact lookup and turns mute and
 * speaker off.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.keywelib.UIEventID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * In-call dialog for an outgoing or established call.
 * <p>
 * A ContactQueryTask fills in the peer's name and photo, and the
 * call info Bundle fills in the cipher, profile, codec and relay state.
 * <p>
 * updateDialog refreshes the view. Unless the call is in phase 1,
 * a slide lock is added behind the peer photo.
 */
public class InCallViewController extends Dialog
{
     String TAG = InCallViewController.class.getName() ;
     
     /**
      * Call-info table inflated from a stub in createControlPanel; it and mPanelView take turns
      * being visible during the flip.
      */
     private View                    mCallInfoTable;
     private LinearLayout            mPanelView;
     private ImageButton             mMuteButton;
     private ImageButton             mSpeakerButton;
     private ImageButton             mPeerCertificate;
     private Button                  mHangupButton;

     private FrameLayout             mIncallLayout ;
     /**
      * Container that holds the panel and is the view the flip animations rotate;
      * createControlPanel fixes its height at 160 dp.
      */
     private FrameLayout             mCallInfoLayout ;
     private TextView                mCodecName ;
     private TextView                mProfileName;
     private TextView                mCipherName;
     private TextView                mCipherLabel;
     private TextView                mPeerName ;
     private ImageView               mPeerPhoto;
     private TextView                mRelayLabel;

     private Context                 mContext ;
     /**
      * Latest call-info Bundle; updateDialog replaces it, and displayCertificateDialog reads the
      * peer certificate bytes from it.
      */
     private Bundle                  mCallInfo ;
     /**
      * Holds only the most recent contact lookup, which is the one dismiss cancels.
      */
     private ContactQueryTask        mContactQueryTask ;
    /**
     * Keeps track of mute and speaker.
     */
     private boolean                 mIsMicrophoneMute;
     private boolean                 mIsSpeakerOn;
    
     /**
      * Set in onCreate and null before it, so the button handlers and the slider listener rely on
      * onCreate having run.
      */
     private ServiceMessenger        mServiceMessenger ;
     /**
      * Lock slider placed behind the peer photo outside phase 1; null until the first such update,
      * and replaced by a new one on each of them.
      */
     private SliderView              mMySliderView = null ;
     
     /**
    * Constructor of InCallViewController
    * @param context - Activity context
    * @param callInfo - Call information Bundle
    */
     public InCallViewController(Context context, Bundle callInfo) {
    	 // The Bundle is only stored here because the views it fills do not exist until onCreate.
    	 super(context, android.R.style.Theme_NoTitleBar);
    	 mContactQueryTask = null;
    	 mCallInfo = callInfo;
    	 mContext = context;
     }

    /**
	 * Perform the update of dialog.  This should be done in the UIThread.
	 */
     public void updateDialog( Bundle callInfo )
     {
		 // Every view field used below is set in onCreate, so this must not run before the dialog
		 // is created.
		 mCallInfo = callInfo;
		 
		 mCipherName.setText(mCallInfo.getString("CIPHER"));
		 mProfileName.setText(mCallInfo.getString("PROFILE"));
		 mCodecName.setText(mCallInfo.getString("CODEC"));
		 
		 // Bundle.getInt yields 0 for a missing key, so a Bundle without RELAY hides the label
		 // just as RELAY = 0 does; any nonzero value shows it.
		 if ( mCallInfo.getInt("RELAY") == 0 ) {
			 mRelayLabel.setVisibility( View.INVISIBLE );			 
		 } else {
			 mRelayLabel.setVisibility( View.VISIBLE );
		 }

		 // Phase 1 shows the cipher and enables the certificate button; any other phase, including
		 // a missing PHASE key read as 0, hides them and installs a fresh slider.
		 if (mCallInfo.getInt("PHASE") == 1) {
			 mCipherLabel.setVisibility( View.VISIBLE ) ;
			 mCipherName.setVisibility( View.VISIBLE );
			 mPeerCertificate.setEnabled(true);
			 mPeerCertificate.setVisibility(View.VISIBLE) ;
			 
			 // The slider is only hidden here, not removed, so a later non-phase-1 update still
			 // finds it and removes it before adding the new one.
			 if ( mMySliderView != null )
				 mMySliderView.setVisibility( View.INVISIBLE );
			 
		 } else {
			 mCipherLabel.setVisibility( View.INVISIBLE );
			 mCipherName.setVisibility( View.INVISIBLE );
			 mPeerCertificate.setEnabled(false);
			 mPeerCertificate.setVisibility(View.INVISIBLE) ;
			 
			 FrameLayout photoLockLayout = (FrameLayout)findViewById(R.id.photoAndLock);
			 // A slider from an earlier update gives way to the new one.
			 if ( mMySliderView != null )
				 photoLockLayout.removeView(mMySliderView);
			 // The slider is sized from the lock button's layout width and height, so it takes the
			 // space the certificate button occupies.
			 mMySliderView = new SliderView(mContext,
					 								mPeerCertificate.getLayoutParams().width,
					 								mPeerCertificate.getLayoutParams().height,
					 								new SliderView.OnSliderReachTopListener() {
														@Override
														public void onSliderReachTopListener() {
															// Pushing the slider to the top sends
															// e_UI_TopSecretButtonClicked with no payload.
															mServiceMessenger.onUIEvent(
																	UIEventID.e_UI_TopSecretButtonClicked, null ) ;											
														}						 				
					 								}) ;
			 photoLockLayout.addView(mMySliderView) ;
			 // The container is resized to the slider's layout height; setLayoutParams is called
			 // so the changed height takes effect.
			 ViewGroup.LayoutParams params = photoLockLayout.getLayoutParams();
			 params.height = mMySliderView.getLayoutParams().height ;
			 
			 photoLockLayout.setLayoutParams(params);
		 }
		                 
		 // The placeholder bust is set before any lookup, so a call without a CALLER address still
		 // shows a photo.
		 mPeerPhoto.setImageDrawable(SimpleImageCache.get(
	        		mContext.getResources(), R.drawable.bust));
		 String peerAddr = mCallInfo.getString("CALLER") ;
	        // A null or empty CALLER skips the lookup and leaves mContactQueryTask pointing at any
	        // earlier task.
	        if( peerAddr!= null && peerAddr.length()>0){
	        	mContactQueryTask = ContactQueryTask.createTask(mContext,
	        		mPeerName ,
	        		peerAddr,false ,
	        		mPeerPhoto, 200, false);
	        }

     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	// The content view must be set before createControlPanel and the findViewById calls below,
       	// since they look up views in this layout.
       	setContentView(R.layout.incall_view);
        // Together with the empty onBackPressed, this keeps Back from closing the call screen.
        setCancelable( false );
        mIncallLayout = (FrameLayout) findViewById(R.id.inCallViewLayout);
        mIncallLayout.setBackgroundResource(R.drawable.gradient_background);
        // Builds the panel and inflates the call-info table stub before the button stub below is
        // inflated.
        createControlPanel();
        ViewStub stubImport = (ViewStub) findViewById(R.id.stub_incall_button);
        // The in-call button stub is inflated here; a ViewStub can be inflated only once.
        stubImport.inflate();
        MySlidingDrawer drawer = (MySlidingDrawer) findViewById(R.id.msgReplyDrawer);
        // The message-reply drawer in the shared layout is locked for the whole in-call dialog.
        drawer.lock();

        mPeerName = (TextView) findViewById(R.id.peerName);
        mCipherLabel = (TextView) findViewById(R.id.cipherLabel);
        mCipherName = (TextView) findViewById(R.id.cipherName);
        mProfileName = (TextView) findViewById(R.id.profileName);
        mCodecName   = (TextView) findViewById(R.id.codecName);
        
        mHangupButton  = (Button) findViewById(R.id.hangup);
        mPeerPhoto   = (ImageView) findViewById(R.id.peerPhoto);
        mPeerCertificate = (ImageButton)findViewById(R.id.lockButton) ;
        
        mRelayLabel = (TextView)findViewById(R.id.relayLabel) ;
 
        mServiceMessenger = ServiceMessenger.getInstance(mContext) ;
        
        // Mute and speaker start off both here and in the service, matching the off images
        // createControlPanel gave the buttons.
        mIsSpeakerOn = false;
        mIsMicrophoneMute = false ;  
        mServiceMessenger.msgToService(ServiceMessenger.TYPE_SET_MUTE, 
        							false ) ;
        mServiceMessenger.msgToService(ServiceMessenger.TYPE_SET_SPEAKER, 
        							false );
      
        mPeerCertificate.setImageDrawable(SimpleImageCache.get(
            		mContext.getResources(), R.xml.button_certificate));
                
        mPeerCertificate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayCertificateDialog() ;
			}        	
        }) ;

        mHangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes itself only when onUIEvent returns false; on true it stays
				// open.
				if ( mServiceMessenger.onUIEvent(
					UIEventID.e_UI_ButtonClicked, null ) == false )
						dismiss();
				}				
		});        
        
        // The call screen shows over the lock screen, ignores cheek touches against the display
        // and keeps the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // While this dialog is in front, the volume keys change the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL) ;
    }

    @Override
    public void dismiss() {
    	// The window closes first; the cleanup below runs on every dismiss, including one from the
    	// hangup button.
    	super.dismiss() ;
    	// Clearing the drawable callbacks stops drawables that outlive this dialog from holding
    	// references to its views.
    	if ( mPeerPhoto != null && mPeerPhoto.getDrawable() != null )
    		mPeerPhoto.getDrawable().setCallback(null);
    	if ( mPeerCertificate.getDrawable() != null )
    		mPeerCertificate.getDrawable().setCallback(null);
    	// With the photo nulled, the check above is skipped on a later dismiss.
    	mPeerPhoto = null ;
    	
    	if(mContactQueryTask != null) 
    		mContactQueryTask.cancel(true) ;
    	
    	// The service turns mute and speaker off on close, while mIsMicrophoneMute and
    	// mIsSpeakerOn keep their values until onCreate resets them.
    	mServiceMessenger.msgToService(ServiceMessenger.TYPE_SET_MUTE,
												false ) ;
    	mServiceMessenger.msgToService(ServiceMessenger.TYPE_SET_SPEAKER, 
    												false ) ;
    }

    /**
     * Left empty so Back does nothing while the call screen is up.
     */
    @Override
    public void onBackPressed() {
    }
    
    @Override
    public boolean onSearchRequested()
    {
        // Returning false means the search key opens no search over the call screen.
        return false ;
    }
    
    private void displayCertificateDialog() {
		// The certificate comes from the PEERCERT bytes of the latest call info, so the button
		// shows whatever the last updateDialog stored.
		InputStream peerCertificate = new ByteArrayInputStream(
				mCallInfo.getByteArray("PEERCERT"));

		X509Certificate certObj = CertUtil
				.certFromStream(peerCertificate);

		try {
			// The stream is closed once parsing is done; a close failure is only printed and does
			// not stop the dialog.
			peerCertificate.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// When certFromStream returns null, no dialog is shown.
		if(certObj != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder( mContext ) ;
			AlertDialog alertDialog = builder.create();
			// Title and icon default to the valid pair; checkValidity compares against the current
			// time, and only an expired or not-yet-valid certificate switches both to the invalid
			// pair.
			String certStr = mContext.getString(R.string.certValid);
			int icon = R.drawable.ic_bullet_key_permission;
			try {
				certObj.checkValidity();
			} catch (CertificateExpiredException e) {
				certStr = mContext.getString(R.string.certInvalid);
				icon = R.drawable.ic_delete;
			} catch (CertificateNotYetValidException e) {
				certStr = mContext.getString(R.string.certInvalid);
				icon = R.drawable.ic_delete;
			}	
			alertDialog.setTitle(certStr);
			alertDialog.setIcon(icon);
			// The OK listener does nothing itself; AlertDialog closes the dialog when one of its
			// buttons is pressed.
			alertDialog.setButton( mContext.getString(R.string.buttonOK),
				 new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

            LayoutInflater inflator = alertDialog.getLayoutInflater() ;
            View view = null ;
            // view is assigned before createCertificateView runs, so a CertificateException there
            // still shows the inflated layout as far as it was filled.
            try {
                view = inflator.inflate(R.layout.certificate_view, null);
                DisplayCertificate.createCertificateView(mContext, view, certObj);
            } catch ( CertificateException e) {
                e.printStackTrace();
            }
            alertDialog.setView(view);
            alertDialog.show() ;
		}
	}

	/**
     * Toggles the mute state. Change the internal state, the button image
     * and the Voice Call state.
     */
	private void toggleMuteState() {
	    // Branches on the current flag and flips it: from the initial false, a tap sets the mute
	    // image, sends true to the service and stores true; the next tap reverses all three.
	    if (mIsMicrophoneMute ) {
	    	mMuteButton.setImageResource(R.xml.button_mute_off);
	        mServiceMessenger.msgToService(
	        		ServiceMessenger.TYPE_SET_MUTE, false);
	        mIsMicrophoneMute = false;
	    } else {
	        mMuteButton.setImageResource(R.xml.button_mute);
	        mServiceMessenger.msgToService(
	        		ServiceMessenger.TYPE_SET_MUTE, true);
	        mIsMicrophoneMute = true;
	    }
	}
	
    /**
     * Toggles the speaker state. Change the internal state, the button image
     * and the Voice Call state.
     */
	private void toggleSpeakerState() {
	    // Works like toggleMuteState: with mIsSpeakerOn false, a tap shows the speaker image and
	    // sends true, and a second tap restores the off image and sends false.
	    if (mIsSpeakerOn) {
	    	mSpeakerButton.setImageResource(R.xml.button_speaker_off);
	        mServiceMessenger.msgToService(
	        				ServiceMessenger.TYPE_SET_SPEAKER, false);
	        mIsSpeakerOn = false;
	    } else {
	        mSpeakerButton.setImageResource(R.xml.button_speaker);
	        mServiceMessenger.msgToService(
	        		ServiceMessenger.TYPE_SET_SPEAKER, true);
	        mIsSpeakerOn = true;
	    }
	}	
	
    /**
     * Create control panel with the info, mute and speaker buttons,
     * and the call info table behind it.
     */
    private void createControlPanel()
    {

        // The panel is built in code; it is the front face of the flip and starts visible.
        mPanelView = new LinearLayout( mContext ) ;
        mPanelView.setBackgroundResource(R.drawable.bg_incall_panel_2);
        mPanelView.setOrientation(LinearLayout.HORIZONTAL);

        // All three buttons share this object and the same weight of 17, so the panel's spare
        // width is split equally among them.
        LinearLayout.LayoutParams buttonLayoutParams = new
        											LinearLayout.LayoutParams
        								(LinearLayout.LayoutParams.WRAP_CONTENT,
        								LinearLayout.LayoutParams.WRAP_CONTENT,
        								17.0f);
        
        ImageButton info = new ImageButton(mContext) ;
        info.setLayoutParams(buttonLayoutParams);
        info.setImageResource(R.xml.button_call_info);
        // With the background cleared, only the image shows, over the panel's own background.
        info.setBackgroundDrawable(null);
        info.setOnClickListener(new View.OnClickListener() {
            /**
             * Click on Info Button turns view 180 degrees.
             */
            @Override
            public void onClick(View view) {
            	// Turns from 360 to 270 degrees, a quarter turn that leaves the container edge-on;
            	// SwapViews then shows the table and turns the other quarter.
            	applyRotation(false, 360, 270);
            }			
		}) ;
                
        mPanelView.addView(info) ;
        
        mMuteButton = new ImageButton( mContext) ;
        mMuteButton.setLayoutParams(buttonLayoutParams);
  	  	// Starts with the off image to match mIsMicrophoneMute, which onCreate sets to false after
  	  	// this runs.
  	  	mMuteButton.setImageResource(R.xml.button_mute_off);
  	  	mMuteButton.setBackgroundDrawable(null);
  	  	mMuteButton.setOnClickListener(new View.OnClickListener() {
  	  		/**
  	  		* Click on Mute Button toggles the microphone mute on & off
  	  		*/
  	  		@Override
  	  		public void onClick(View view) {
  	  			toggleMuteState();
  	  		}
  	  	});
        mPanelView.addView(mMuteButton) ;
  
  	  	mSpeakerButton = new ImageButton( mContext) ;
        mSpeakerButton.setLayoutParams(buttonLayoutParams);
  	  	mSpeakerButton.setImageResource(R.xml.button_speaker_off);
  	  	mSpeakerButton.setBackgroundDrawable(null);
  	  	mSpeakerButton.setOnClickListener(new View.OnClickListener() {
  	  		/**
  	  		 * Click on Speaker Button toggles the speaker on & off
  	  		*/
  	  		@Override
			public void onClick(View view) {
  	  			toggleSpeakerState();
  	  		}
  	  	});
        mPanelView.addView(mSpeakerButton) ;
        
        ViewStub stubImport = (ViewStub) findViewById(R.id.stub_incall_table);
        // inflate returns the inflated view, which takes the stub's place in the hierarchy and is
        // kept for the visibility swaps.
        mCallInfoTable = stubImport.inflate();
        mCallInfoTable.setOnClickListener(new View.OnClickListener() {
            @Override    	
            public void onClick(View view) {
                // Passing true makes SwapViews hide the table and bring the panel back after the
                // first quarter turn.
                applyRotation( true, 360, 270 );
            }
        });
        // Hidden at start so the panel is the first face shown.
        mCallInfoTable.setVisibility(View.GONE); 
                
        mCallInfoLayout = (FrameLayout) findViewById(R.id.callInfoLayout);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
        // The panel is centered in callInfoLayout, the view the flip animations rotate.
        mCallInfoLayout.addView(mPanelView, layoutParam);

        ViewGroup.LayoutParams params = mCallInfoLayout.getLayoutParams();
        // The container's height is fixed at 160 dp, converted to pixels for this screen.
        int heightInPx = pixelFromDp(160);
        params.height=heightInPx;
		mCallInfoLayout.setLayoutParams(params);
    }
    

    /**
     * Scales by the display density and adds 0.5 before the int cast to round to the nearest
     * pixel: 160 dp at density 1.33 is 212.8, plus 0.5 is 213.3, and the cast gives 213.
     */
    private int pixelFromDp(float dp){
        Resources r = mContext.getResources();
        float px = dp * (r.getDisplayMetrics().density);
        return (int) (px + 0.5f);
    }
    
    /**
     * Setup a new 3D rotation on the container view.
     * @param isViewFlipped true to turn back to the control panel, false to show the call info table
     * @param start the start angle at which the rotation must begin
     * @param end the end angle of the rotation
     */
    private void applyRotation(boolean isViewFlipped, float start, float end) {
        // Find the center of the container
        final float centerX = mCallInfoLayout.getWidth() / 2.0f;
        // The pivot is the container's current center; before layout both sizes are 0 and the turn
        // would pivot on the top-left corner.
        final float centerY = mCallInfoLayout.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        // Each half lasts 500 ms, about one second per flip; fillAfter holds the end angle until
        // SwapViews starts the second half.
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        // Speeding up into the edge-on position pairs with the slowing second half in SwapViews.
        rotation.setInterpolator(new AccelerateInterpolator());
        // A new listener per flip carries which face to show next.
        rotation.setAnimationListener(new DisplayNextView(isViewFlipped));

        mCallInfoLayout.startAnimation(rotation);
    }

    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        /**
         * true means the table is showing and the panel should come back; false means the reverse.
         */
        private final boolean mIsViewFlipped;

        private DisplayNextView(boolean isBackVisible) {
            mIsViewFlipped = isBackVisible;
        }

    	@Override
    	public void onAnimationStart(Animation animation) {
    		// Do Nothing	
    	}
    	
        @Override
    	public void onAnimationEnd(Animation animation) {
            // The swap is posted to the container's queue, so the views change and the next
            // animation starts after this end callback has returned.
            mCallInfoLayout.post(new SwapViews(mIsViewFlipped));			
		}
        
    	@Override
    	public void onAnimationRepeat(Animation animation) {
    	}
    }

    /**
     * This class is responsible for swapping the views and start the second
     * half of the animation.
     */
    private final class SwapViews implements Runnable {
        private final boolean mIsViewFlipped;

        public SwapViews(boolean isViewFlipped) {
            mIsViewFlipped = isViewFlipped;
        }

        @Override
        public void run() {
            // The center is read again at swap time rather than passed in from applyRotation.
            final float centerX = mCallInfoLayout.getWidth() / 2.0f;
            final float centerY = mCallInfoLayout.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // Both branches start the same 90-to-0 turn; they differ only in which face becomes
            // visible and takes focus.
            if (mIsViewFlipped) {
            	// GONE takes the hidden face out of layout entirely, not just out of sight.
            	mCallInfoTable.setVisibility(View.GONE);
            	mPanelView.setVisibility(View.VISIBLE);
                mPanelView.requestFocus();
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310f, false);
            } else {
            	mPanelView.setVisibility(View.GONE);
            	mCallInfoTable.setVisibility(View.VISIBLE);
                mCallInfoTable.requestFocus();
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            // Slowing down here mirrors the accelerating first half, so the new face eases in as
            // it settles flat.
            rotation.setInterpolator(new DecelerateInterpolator());

            mCallInfoLayout.startAnimation(rotation);
        }
    }
       
}
