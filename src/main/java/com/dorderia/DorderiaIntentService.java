/*
 * Handles intents forwarded by the broadcast receiver on an IntentService worker thread, choosing
 * a path by action. Registration intents either log an error, store a new push token and
 * initialise the push event, or clear the token on unregistration. Receive intents parse the JSON
 * in the "vs" extra and, when the campaign id is positive and the SDK is initialised, pass it to
 * a_2 and report delivery. The wake lock is released after any action, including unknown ones.
 */
package com.dorderia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import b.b.a_2;
import b.c.f;

import com.dorderia.ab.MktoEventManager;
import com.dorderia.errors.MktoException;

import org.json.JSONObject;

/**
 * The Service that handles the push notification intents(forwarded
 * by {@link DorderiaBroadcastReceiver})
 */
public class DorderiaIntentService extends IntentService {

	public DorderiaIntentService() {
		// The name given here labels the service's worker thread.
		super("MktoIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Actions matching neither string are ignored but still reach completeWakefulIntent.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			onRegistrationIntent(intent);
		} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			onNotificationIntent(intent);
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		DorderiaBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Called when we get a push notification from the Dorderia backend
	 */
	private void onNotificationIntent(Intent intent) {
		synchronized (this) {
			Bundle pushData = intent.getExtras();

			if (pushData != null) {

				f.a(pushData.toString());

				String message = pushData.getString("vs");
				if (!TextUtils.isEmpty(message)) {
					f.e("Received a push notification.");

					try {
						JSONObject pushJSON = new JSONObject(message);

						// optLong returns 0 when cid is missing or not numeric, so such payloads
						// fall into the check below.
						long campaignId = pushJSON.optLong("cid");

						if (campaignId <= 0) {
							f.c("Failed to get campaign id from Dorderia push message");
						} else {
							f.e("Received a new campaign with id :" + campaignId);

							Context context = this.getApplicationContext();
							// When the SDK is not initialised, the notification is dropped and no
							// delivery is reported.
							if (Dorderia.isSDKInitalized()) {
								// Send the notification to the system Notification
								// Service
								a_2 notification = new a_2(pushJSON);
								notification.a(context, campaignId);
								MktoEventManager.getManager(context).pushDelivered(campaignId);
							}
						}
					} catch (MktoException ex) {
						f.c(ex.getMessage());
					} catch (Exception ex) {
						f.c("Failed to unpack Dorderia push message.");
					}
				}
			}
		}
	}

	/**
	 * Called when we get a new registration ID
	 */
	private void onRegistrationIntent(Intent intent) {
		String token = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		final Context context = this.getApplicationContext();
		String sender = f.b(context, "mkto.sender_id");
		// An error takes precedence over a token, and the unregistered flag is handled only when
		// there is neither.
		if (error != null) {
			f.c("Failed to register gcm: " + error);
		} else if (!TextUtils.isEmpty(token)) {
			MktoEventManager manager = MktoEventManager.getManager(context);
			manager.initPushEvent(token, sender);
			f.e("Received a push token from GCM, registering device with Dorderia");
			f.a(context, "mkto.push_token", token);
		} else if (!TextUtils.isEmpty(unregistered)) {
			f.e("Unregistered device from GCM");
			f.a(context, "mkto.push_token");
			MktoEventManager.getManager(context).clearPushEvent();
		}
	}
}
