/*
 * Connects the app to StateMachineService and forwards typed Message objects through the Messenger
 * the service returns on binding. Construction starts the service and binds at once. Before
 * onServiceConnected stores the remote Messenger, or after onServiceDisconnected clears it,
 * msgToService sends nothing and returns false. getInstance keeps one process-wide instance with
 * no listener and no reply Messenger. The public constructor can make others that report the
 * connection and carry a replyTo target. The TYPE constants are the what codes the service
 * receives.
 */
package com.melletra.keywe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melletra.keywelib.UIEventID;

public class ServiceMessenger {
	
	public static final int TYPE_MAIN_VIEW_BIND = 0;
	public static final int TYPE_MAIN_VIEW_UNBIND = 1;
	public static final int TYPE_UI_EVENT = 2;
	public static final int TYPE_RESET_MISSED_CALL = 3;
	public static final int TYPE_RESET_MISSED_IM = 4;
	public static final int TYPE_SET_MUTE = 5;
	public static final int TYPE_SET_SPEAKER = 6;
	public static final int TYPE_ACCOUNT_CHANGE = 7;
	public static final int TYPE_ENTROPY_DATA = 8;
	public static final int TYPE_MSG_DETAIL_VIEW_BIND = 9;
	public static final int TYPE_MSG_DETAIL_VIEW_UNBIND = 10;
	
    /** Interface for callbacks from service messenger connection */
    public interface OnServiceConnectedListener {
        /** Called when the service is connected */
        public void onServiceConnected();
    }
	
    /**
     * Set only by getInstance; instances made with the constructor are not stored here.
     */
    private static ServiceMessenger gInstance = null;
    private Messenger mServiceMessenger;
    private Messenger mMessenger;
    private OnServiceConnectedListener mListener;
    private Context mContext;
    private boolean mIsBound = false;
    
    public ServiceMessenger(Context ctx, OnServiceConnectedListener l, Messenger messenger) {
        
        /* Use the application context so we don't get a memory leak problem */
    	mContext = ctx.getApplicationContext();
    	mListener = l;
    	mMessenger = messenger;
    	if (!mIsBound) {
        	bindService();
        }
    }
	
    /**
     * Synchronized so concurrent first calls create one instance; the ctx of later calls is
     * ignored.
     */
    public static synchronized ServiceMessenger getInstance(Context ctx) {
 
        if (gInstance == null) {
            gInstance = new ServiceMessenger(ctx, null, null);
        }
        return gInstance;
    }
    
    public boolean onUIEvent(UIEventID id, Object args) {
        UIEvent evt = new UIEvent(id, args);
        return msgToService(TYPE_UI_EVENT, evt);
    }    
    
    public boolean msgToService(int what, Object obj) {
        // replyTo lets the service answer to mMessenger, which is null for the getInstance
        // instance.
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = mMessenger;
        boolean isSent = false;
        try {
            if (null != mServiceMessenger) {
            	mServiceMessenger.send(msg);
                isSent = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // False when not connected or when send throws RemoteException, e.g. because the service
        // process died.
        return isSent;
    }
    
    private void bindService() {
        
        /* 
         * In order for our service to be around for as long as needed, even if the activity
         * that started the service is destroyed, we first start the service and then bind to it.
         */
        mContext.startService(new Intent(mContext, StateMachineService.class));
        // mIsBound takes bindService's result, so a failed bind leaves it false and unbindService
        // does nothing.
        mIsBound = mContext.bindService(new Intent(mContext, StateMachineService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
    
    public void unbindService() {
        
        if(mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    public void stopService() {
    	
    	// Unbinds first, since a started service that still has a BIND_AUTO_CREATE client keeps
    	// running after stopService.
    	unbindService();
        /* We don't want the service being relaunched */
    	mContext.stopService(new Intent(mContext, StateMachineService.class));
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	
            mServiceMessenger = new Messenger(service);
            
            if (mListener != null) {
                // ServiceConnection callbacks arrive on the main thread, so the listener runs
                // there.
                mListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	
        	mServiceMessenger = null;
        }
    };    
}
