/*
 * Starts StateMachineService on each broadcast this receiver gets, unless the default shared
 * preference autoRegister is false.
 */
package com.melletra.keywe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class MainBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// With no stored autoRegister value the default is true, so the service starts until the
		// setting is turned off.
		boolean doAutoRegister = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoRegister", true);
		if(doAutoRegister)
		{
			Intent startServiceIntent = new Intent(context,StateMachineService.class);
			context.startService(startServiceIntent);
		}
	}

}
