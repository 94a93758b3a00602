package com.dorderia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import b.b.c_2;

/**
 * Receives the push notification intent(via broadcasts) and 
 * starts service that handles these intents. The intents are 
 * actually received from GCM service which acts as a intermediate 
 * between Dorderia service and the device.
 */
public class DorderiaBroadcastReceiver extends c_2 {

	/**
	 * The incoming intent is retargeted to DorderiaIntentService in this app's package. The wake
	 * lock taken here is released when that service calls completeWakefulIntent with the same
	 * intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that DorderiaIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), DorderiaIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
	}

}
