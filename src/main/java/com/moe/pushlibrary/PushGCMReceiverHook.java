package com.moe.pushlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.ServerCommunication;

/**
 * The GCM Receiver Class to be used by the developer using MoEngage SDK.
 * 
 *
 */
public final class PushGCMReceiverHook {
	private static final String TAG = "MoE:PushGCMReceiverHook";
	private final static boolean DEBUG = MoEHelper.APP_DEBUG;	
	
	private PushGCMReceiverHook() {
	}
	
	public static void onReceiveHook(Context context, Intent intent) {
		if (context == null || intent == null) {
			Log.d(TAG, "Either context or intent is null");
			return;
		}
		
		if (DEBUG) {
			Log.d(TAG, "Start processing GCM intent");
			MoEHelperUtils.dumpIntentExtras(intent.getExtras(), TAG);
		}
		
		if (isFromMoEngagePlatform(intent)) {
			ComponentName comp = new ComponentName(context.getPackageName(), PushGCMIntentService.class.getName());
			WakefulBroadcastReceiver.startWakefulService(context, (intent.setComponent(comp)));
		}

		else if (intent.hasExtra("registration_id")) {
			
			if(MoEUtils.isSkipGCMRegistration(context)) {
				if (DEBUG)
					Log.d(TAG, "MoEngage SDK depends on APP to set GCM Token skipping GCM registration intent");
				return;
			}
			
			String new_id = intent.getStringExtra("registration_id");
			
			String old_id = MoEUtils.getRegistrationId(context);
			if (old_id == null || !old_id.equals(new_id))
			{
				MoEUtils.storeRegistrationId(context, new_id);
				if (DEBUG)
					Log.d(TAG, "Updating the new GCM Token");
				updateGCMToken(context, new_id);
			} 
		}
		else {
			Log.e(TAG,"GCM Intent not received from MoEngage Dashboard.. so ignoring");
		}
		
		if (DEBUG) 
			Log.d(TAG,"MoEngage GCM intent processed");

	}
	
	/**
	 * Method to save the changed GCM Token in MoE DB
	 * 
	 * @param context
	 * @param regId
	 */
	private static void updateGCMToken(final Context context, final String regId) {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				/* Server Communication code here */
				ServerCommunication.registerGCM(regId, context);
				return null;
			}
		}.execute();

	}
	
	/**
	 * Helper method for developers who want to track self handled notifications.
	 * When an activity receives a notification intent, it can send it across to
	 * this method to track interactions
	 * 
	 * @param context
	 * @param intent
	 */
	public static void trackSelfHandledNotifications(Context context, Intent intent) {
		trackSelfHandledNotifications(context, intent.getExtras());
	}
	
	/**
	 * Helper method for developers who want to track self handled notifications.
	 * When an activity receives a notification intent, it can send it across to
	 * this method to track interactions
	 * 
	 * @param context
	 * @param msg_extras
	 */
	public static void trackSelfHandledNotifications(Context context, Bundle msg_extras) {
		if (PushGCMReceiverHook.isFromMoEngagePlatform(msg_extras)) {
			msg_extras.putBoolean("just_track", true);
			Intent gcmIntentService = new Intent(context.getApplicationContext(),
					PushGCMIntentService.class);
			gcmIntentService.putExtras(msg_extras);
			WakefulBroadcastReceiver.startWakefulService(context.getApplicationContext(), gcmIntentService);
		}
	}
	
	
	/*
	 * Helper function to find if this notification is from MoEngage SDK or not
	 * 
	 * return 'True' / 'False'
	 */
	public static boolean isFromMoEngagePlatform (Intent intent) {
		return isFromMoEngagePlatform(intent.getExtras());
	}
	

	/**
	 * Helper method to check if the notification is sent from 
	 * MoEngage dashboard.
	 * 
	 * @param msg_extras - Bundle of Extras
	 * @return True or False
	 */
	public static boolean isFromMoEngagePlatform (Bundle msg_extras) {
		boolean result = false;
		
		if (msg_extras == null) {
			Log.e(TAG, "No Intent extra available");
		} 
		else if (msg_extras.containsKey("push_from") && msg_extras.getString("push_from").equals("moengage")){
			result = true;
		}	
		
		return result;
	}
	
	
	/**
	 * Use this method if you have implemented custom handling of 
	 * Push Notification Payload and the notification is of MoEngage type
	 * 
	 * @param theFinalIntent
	 * @param gcmIntentExtra
	 */
	public static Intent setMoEngageTagsToIntent(Intent theFinalIntent, Bundle gcmIntentExtra){
		if (!isFromMoEngagePlatform(gcmIntentExtra)) {
			Log.e(TAG, "The notification was not sent from MoEngage Platform");
		} else if (gcmIntentExtra == null) {

			Log.e(TAG,
					"GCM Intent extra payload was not passed, silently rejecting it");

		}

		// If the Notification opens a URL in the browser, then we will not track it.
		else if (theFinalIntent.getAction() != null
				&& theFinalIntent.getAction().equals(Intent.ACTION_VIEW)) {
			Log.e(TAG, "We cannot track if the notification opens a URL in browser");

		}
		else {
			// ok to set the extras
			Bundle extras = theFinalIntent.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putLong("MOE_MSG_RECEIVED_TIME",
					System.currentTimeMillis());
			extras.putString("NOTIFICATION_RECEIVED_MOE", "true");
			extras.putString("gcm_campaign_id",
					gcmIntentExtra.getString("gcm_campaign_id"));
			extras.putString("push_from", "moengage");
			extras.putString("gcm_activityName",
					gcmIntentExtra.getString("gcm_activityName"));
			extras.putString("gcm_geo_id",
					gcmIntentExtra.getString("gcm_geo_id"));
			extras.putString("gcm_uniqueId",
					gcmIntentExtra.getString("gcm_uniqueId"));
			theFinalIntent.putExtras(extras);
		}
		
		return theFinalIntent;
	}
}
