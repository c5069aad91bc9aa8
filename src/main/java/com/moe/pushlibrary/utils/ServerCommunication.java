/*
 * Each network method builds a RestClient for one fixed endpoint, adds request parameters or a
 * JSON body, executes it, and turns the outcome into a value or a boolean. All of them share one
 * flow: an exception while building or executing yields null or false, code 200 leads to JSON
 * parsing, and NO_NETWORK or other codes are logged and treated as failure. Some calls choose a V1
 * or V2 endpoint from MoEConstants.SERVER_API_VERSION, and the same constant then decides whether
 * success is "result":"OK" or "status":"success". The in-app fetchers share parseCampaignInfo and
 * parseEventsInfo and store the event list through MoEUtils.saveSmartTriggerList.
 */
package com.moe.pushlibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.exceptions.SDKNotInitializedException;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.models.MoEevent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunication {

	private static final String TAG = "MoE:ServerCommunication";
	/**
	 * Response code checked to detect a request that never reached the server; like any other
	 * non-200 code it ends in failure, differing only in what gets logged.
	 */
	private static final int NO_NETWORK = 0;

	/**
	 * Read once when the class loads, so later changes to MoEHelper.APP_DEBUG do not change
	 * logging in this class.
	 */
	private static final boolean DEBUG = MoEHelper.APP_DEBUG;

	/**
	 * Returns the server-issued uid only when the reply is 200 with "result":"OK"; every other
	 * path, including a parse error, returns null.
	 */
	public static String initialize(Context con) {
		String uid = null;
		RestClient client;
		try {
			client = new RestClient("https://api.moengage.com/v1/initialize", con, RestClient.API_VERSION.V1);

			client.AddParam("INSTALL_REFERRER_MOE", MoEUtils.getInstallReferrer(con));
			// Get hasoffers ID if present
			client.AddParam("MOE_HAS_OFFERS_ID", MoEUtils.getHasOffersId(con));

			client.Execute(RequestMethod.GET);

		} catch (SDKNotInitializedException e) {
			if (DEBUG)
				Log.e(TAG, "Error: " + e.getMessage());
			return uid;
		} catch (Exception e) {
			Log.e(TAG, "initialize", e);
			return uid;
		}

		// Only reached when Execute returned without throwing, so client is always assigned here.
		int resCode = client.getResponseCode();

		if (resCode == 200) {
			String response = client.getResponse();
			JSONObject jsonResponse;

			try {
				jsonResponse = new JSONObject(response);
				// A missing "result" or "uid" key throws JSONException, which is caught below and
				// leaves uid null.
				if (jsonResponse.getString("result").equals("OK")) {
					uid = jsonResponse.getString("uid");
				}
			} catch (JSONException e) {
				Log.e(TAG, "initialize", e);
			}
		} else if (resCode == NO_NETWORK) {
			if (DEBUG)
				Log.d(TAG, "No Network");
		}
		return uid;
	}

	/**
	 * Returns true only when the server confirms the registration, and in that case also sends a
	 * local broadcast; the body is the device info JSON, not the token alone.
	 */
	public static boolean registerGCM(String registerId, Context con) {
		// Format: "registerId": Gcm id of the device.
		RestClient client;
		try {
			if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
				client = new RestClient("https://api.moengage.com/v1/registerGCM", con, RestClient.API_VERSION.V1);
			} else {
				client = new RestClient("https://apiv2.moengage.com/v2/device/add", con, RestClient.API_VERSION.V2);
			}
			client.AddBody(MoEUtils.deviceInfo().toString());
			client.Execute(RequestMethod.POST);

		} catch (SDKNotInitializedException e) {
			if (DEBUG)
				Log.e(TAG, "Error: " + e.getMessage());
			return false;
		} catch (Exception e) {
			Log.e(TAG, "registerGCM: ", e);
			return false;
		}

		int resCode = client.getResponseCode();

		if (resCode == 200) {
			String response = client.getResponse();
			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(response);
				String status;
				// The success key must match the endpoint picked above; both branches read the
				// same constant, so V1 expects "result":"OK" and V2 expects "status":"success".
				if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
					status = jsonResponse.getString("result");
					if (status.equals("OK")) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent GCM Token to server");
						}
						// The broadcast carries no extras, unlike the one in logInstallEvent,
						// which adds tryToShowInApp and installCampaign.
						Intent resultsIntent = new Intent("com.moe.pushlibrary.checkinapp");
						LocalBroadcastManager.getInstance(con).sendBroadcast(resultsIntent);
						return true;
					}
				} else {
					status = jsonResponse.getString("status");
					if ("success".equals(status)) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent GCM Token to server");
						}
						Intent resultsIntent = new Intent("com.moe.pushlibrary.checkinapp");
						LocalBroadcastManager.getInstance(con).sendBroadcast(resultsIntent);
						return true;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Send GCM Token to server", e);
			}
		} else if (resCode == NO_NETWORK) {
			if (DEBUG)
				Log.d(TAG, "No Network");
		}
		if (DEBUG) {
			Log.d(TAG, "Failed to send GCM Token to Server");
		}
		return false;
	}

	/**
	 * POST with no body or parameters; true only for a 200 reply whose "result" is "OK", and any
	 * non-200 code returns false without a log entry.
	 */
	public static boolean sendAckBack(Context con) {
		RestClient client;
		try {
			client = new RestClient("https://api.moengage.com/v1/receiveAck", con, RestClient.API_VERSION.V1);
			client.Execute(RequestMethod.POST);

		} catch (SDKNotInitializedException e) {
			if (DEBUG) {
				Log.e(TAG, "sendAck: " + e.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "sendAck: ", e);
			return false;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(response);
				if (jsonResponse.getString("result").equals("OK")) {
					return true;
				}
			} catch (JSONException e) {
				Log.e(TAG, "SendAck: " + response, e);
			}
		}
		return false;
	}

	/**
	 * Sends the interaction data of the user to the server.
	 * 
	 * @param con
	 *            : Context
	 * @param interactions
	 *            : interaction data
	 * @return A boolean response indicating the success of the request
	 */
	public static boolean sendViewsUpdate(Context con, String interactions) {
		// Only null is rejected before the network call; an empty string is still posted.
		if (interactions == null) {
			if (DEBUG)
				Log.d(TAG, "NULL interaction data");
			return false;
		}

		if (DEBUG)
			Log.d(TAG, "Sending events");

		RestClient client;
		try {
			if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
				client = new RestClient("https://api.moengage.com/v1/storeReports", con, RestClient.API_VERSION.V1);
			} else {
				client = new RestClient("https://apiv2.moengage.com/v2/report/add", con, RestClient.API_VERSION.V2);
			}
			client.AddBody(interactions);
			client.Execute(RequestMethod.POST);

		} catch (SDKNotInitializedException e) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "sendViewsUpdate", e);
			return false;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(response);
				String status;
				// Same version-dependent success check as registerGCM.
				if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
					status = jsonResponse.getString("result");
					if (status.equals("OK")) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent interaction data");
						}
						return true;
					}
				} else {
					status = jsonResponse.getString("status");
					if ("success".equals(status)) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent interaction data");
						}
						return true;
					}
				}

			} catch (JSONException e) {
				Log.e(TAG, "sendViewsUpdate", e);
			}
		} else if (resCode == NO_NETWORK) {
			Log.e(TAG, "sendViewsUpdate: No Network");
		}
		if (DEBUG)
			Log.d(TAG, "Failed to send interaction data successfully");
		return false;
	}

	/**
	 * Returns null on any failure, or an empty list when the server sends an empty "fencesInfo"
	 * array. Example: {"geoId":"g1","lat":12.9,"lng":77.6,"distance":150,"transitionType":"exit"}
	 * becomes a fence with id g1, a radius of 150 meters, exit transitions only, and no expiry.
	 */
	public static ArrayList<Geofence> getGeoFences(double lat, double lng, Context con) {
		if (DEBUG) {
			Log.d(TAG, "Getting geo fences from platform");
		}

		RestClient client;
		try {
			client = new RestClient("https://geoapi.moengage.com/v1/geoFences", con, RestClient.API_VERSION.V1);
			client.AddParam("lat", Double.toString(lat));
			client.AddParam("lng", Double.toString(lng));
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e) {
			if (DEBUG)
				Log.e(TAG, "Error: " + e.getMessage());
			return null;
		} catch (Exception e) {
			Log.e(TAG, "getGeoFences", e);
			return null;
		}

		int resCode = client.getResponseCode();

		if (resCode == 200) {
			String response = client.getResponse();
			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(response);
				String status = jsonResponse.getString("result");
				if (status.equals("OK")) {
					if (DEBUG) {
						Log.d(TAG, "Found geo fences to be added");
					}
					JSONArray jsonPlaces = jsonResponse.getJSONArray("fencesInfo");
					int placesLength = jsonPlaces.length();
					ArrayList<Geofence> list = new ArrayList<Geofence>(placesLength);
					for (int i = 0; i < placesLength; i++) {
						JSONObject jsonFence = jsonPlaces.getJSONObject(i);
						// Any value other than "exit", including an unknown string, falls back to
						// ENTER; a missing key throws instead and discards the whole list.
						int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
						if (jsonFence.getString("transitionType").equals("exit")) {
							transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
						}
						// geoId, lat, lng and distance are all required, so one incomplete entry
						// makes the method return null rather than a partial list.
						list.add(new Geofence.Builder().setRequestId(jsonFence.getString("geoId"))
								.setCircularRegion(jsonFence.getDouble("lat"), jsonFence.getDouble("lng"),
										(float) jsonFence.getDouble("distance"))
								.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transitionType)
								.build());
					}
					return list;
				}
			} catch (JSONException e) {
				if (DEBUG)
					Log.e(TAG, "getGeoFences", e);
			}
		} else if (resCode == NO_NETWORK) {
			Log.e(TAG, "No Network");
		}
		return null;
	}

	/**
	 * Success means HTTP 200 and nothing more; the body is only logged. Any transition type other
	 * than ENTER is reported to the server as "exit".
	 */
	public static boolean geoFenceHit(String id, int transitionType, Context con) {
		RestClient client;
		try {
			client = new RestClient("https://geoapi.moengage.com/v1/geoFenceHit", con, RestClient.API_VERSION.V1);
			client.AddParam("geoIds", id);
			if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
				client.AddParam("transitionType", "enter");
			} else {
				client.AddParam("transitionType", "exit");
			}
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "geoFenceHit", e);
			return false;
		}

		int resCode = client.getResponseCode();

		if (resCode == 200) {
			if (DEBUG) {
				Log.d(TAG, "Geo fence hit successfully notified: " + client.getResponse());
			}
			return true;
		} else if (resCode == NO_NETWORK) {
			Log.d(TAG, "No network connection");
		}
		return false;
	}

	/**
	 * Get the campaign data
	 * @param con
	 * @param last_updated
	 * @return A list of inapp messages
	 */
	public static ArrayList<MoEInappMessage> getInApps(Context con, long last_updated)
	{
		if (DEBUG) {
			Log.d(TAG, "Fetching in app campaigns");
		}

		ArrayList<MoEInappMessage> campaignsList = null;

		// Checked before any request: app id, the initialized flag and the sender id must all be
		// present, or null is returned without network use.
		if (TextUtils.isEmpty(MoEUtils.getAppMoeId(con)) || !MoEUtils.isInitialized(con) || TextUtils.isEmpty(MoEUtils.getSenderId(con)))
		{
			Log.d(TAG, "MOE is not initialized, skipping in app call");
			return campaignsList;
		}

		RestClient client;
		try {
			client = new RestClient("https://inappapi.moengage.com/v1/inAppCampaigns", con, RestClient.API_VERSION.V1);

			client.AddParam("last_updated", Long.toString(last_updated));
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			return campaignsList;
		} catch (Exception e) {
			Log.e(TAG, "getInApps", e);
			return campaignsList;
		}

		int resCode = client.getResponseCode();

		if (DEBUG) {
		    Log.d(TAG, "getInApps:ResponseCode: " + resCode);
	    }
		
		// A null result means failure, a non-OK result, or no campaigns, because parseCampaignInfo
		// also returns null for an empty array; callers cannot tell these apart.
		if (resCode == 200) {
			String response = client.getResponse();
			
			if (DEBUG) {
				Log.d(TAG, "getInApps:Response: " + response);
			}

			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(response);
				String status = jsonResponse.getString("result");
				if (status.equals("OK")) {
					// When "eventsInfo" is absent, the stored smart trigger list is left as it was
					// rather than cleared.
					if (jsonResponse.has("campaignsInfo")) {
						campaignsList = parseCampaignInfo(jsonResponse);
					}
					if (jsonResponse.has("eventsInfo")) {
						String eventList = parseEventsInfo(jsonResponse);
						if (DEBUG) {
							Log.d(TAG, "Smart Triggers: " + eventList);
						}
						MoEUtils.saveSmartTriggerList(con, eventList);
					}
					return campaignsList;
				}
			} catch (JSONException e) {
				if (DEBUG) {
					Log.e(TAG, "getInApps", e);
				}
			}

		} else if (resCode == NO_NETWORK) {
			Log.d(TAG, "No Network");
		}
		return null;
	}

	/**
	 * Log a smart event to the server to get in app campaigns
	 * @param eventName Name of the event
	 * @param con
	 * @param event
	 * @return Campaigns, if any, null otherwise
	 */
	public static ArrayList<MoEInappMessage> logSmartEvents(String eventName, Context con, MoEevent event) {
		RestClient client;

		try {
			client = new RestClient("https://smarttriggerapi.moengage.com/v1/autotriggerinapps", con, RestClient.API_VERSION.V1);
			// The event name is percent-encoded before it becomes a parameter, while the full
			// event goes in the body as JSON.
			client.AddParam("event", URLEncoder.encode(eventName, "UTF-8"));
			client.AddBody(MoEevent.getEventAsJSON(event));
			client.Execute(RequestMethod.POST);
		} catch (SDKNotInitializedException e) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			return null;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "encoding:logSmartEvents", e);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "logSmartEvents", e);
			return null;
		}

		JSONObject jsonResponse;

		int resCode = client.getResponseCode();

		if (resCode == 200) {
			String response = client.getResponse();
			if (DEBUG) {
				Log.d(TAG, "Response: " + response);
			}

			// A 200 reply with no body counts as "nothing to show" and returns null before
			// parsing.
			if (response == null) {
				return null;
			}

			try {
				jsonResponse = new JSONObject(response);
				String status = jsonResponse.getString("result");
				// Same campaign and trigger handling as getInApps, so a successful reply can still
				// return null when it has no campaigns.
				if (status.equals("OK")) {
					ArrayList<MoEInappMessage> campaignsList = null;

					if (jsonResponse.has("campaignsInfo")) {
						campaignsList = parseCampaignInfo(jsonResponse);
					}
					if (jsonResponse.has("eventsInfo")) {
						String eventList = parseEventsInfo(jsonResponse);
						if (DEBUG) {
							Log.d(TAG, "Smart Triggers: " + eventList);
						}
						MoEUtils.saveSmartTriggerList(con, eventList);
					}
					return campaignsList;
				}
			} catch (JSONException e) {
				if (DEBUG) {
					Log.e(TAG, "getInApps", e);
				}
			}

		} else if (resCode == NO_NETWORK) {
			Log.d(TAG, "No Network");
		}
		return null;
	}

	/**
	 * Converts in app campaigns from JSON to in app message objects
	 *
	 * @param jsonResponse
	 * @return Inapp objects
	 */
	public static ArrayList<MoEInappMessage> parseCampaignInfo(JSONObject jsonResponse) {

		// Example: [{"cid":"c1","params":{},"msgttl":3600},{"params":{}}] gives one message, c1
		// with ttl 3600; the second is skipped because it has no cid. An empty array returns null,
		// not an empty list.
		ArrayList<MoEInappMessage> newCampaigns = null;

		try {
			//Get all campaigns
			JSONArray jsonCampaigns = jsonResponse.getJSONArray("campaignsInfo");
			int campaignsLength = jsonCampaigns.length();
			if (campaignsLength == 0) {
				//if no campaigns retrieved, return null
				return null;
			}

			// Allocated before the loop, so a JSONException in a later campaign still returns the
			// messages parsed before it.
			newCampaigns = new ArrayList<>(campaignsLength);

			//For every campaign, if the cid is present, create and add new messages
			for (int i = 0; i < campaignsLength; i++) {
				JSONObject jsonCampaign = jsonCampaigns.getJSONObject(i);

				MoEInappMessage newMessage = new MoEInappMessage();

				if (jsonCampaign.has("cid")) {
					// "params" is required once "cid" is present; a missing or non-object value
					// throws and stops parsing at this campaign.
					newMessage.setParams(jsonCampaign.getJSONObject("params"));
					newMessage.setCid(jsonCampaign.getString("cid"));
					// Optional fields are set only when present, so absent ones keep whatever
					// default MoEInappMessage has.
					if (jsonCampaign.has("msgttl"))
						newMessage.setTtl(jsonCampaign.getLong("msgttl"));
					if (jsonCampaign.has("msg_max_times"))
						newMessage.setMax_times(jsonCampaign.getInt("msg_max_times"));
					if (jsonCampaign.has("msg_delay_in_secs"))
						newMessage.setDelay_in_secs(jsonCampaign.getInt("msg_delay_in_secs"));

					newCampaigns.add(newMessage);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseCampaignInfo", e);
		}
		return newCampaigns;
	}

	/**
	 * Parse the eventsInfo section of the response
	 * @param jsonResponse
	 * @return
	 */
	public static String parseEventsInfo(JSONObject jsonResponse)
	{
		// Joins the entries with ';' and no trailing separator, for example ["a","b","c"] gives
		// "a;b;c" and an empty array gives "". A missing or non-array "eventsInfo" returns null.
		StringBuilder builder = new StringBuilder();
		try {
			JSONArray events = jsonResponse.getJSONArray("eventsInfo");

			for (int i = 0; i < events.length(); i++)
			{
				// The cast needs each element to be a JSON string; numbers are not converted.
				builder.append((String)events.get(i));
				if (i != events.length() - 1)
					builder.append(";");
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, "parseEventsInfo", e);
			return null;
		}

		return builder.toString();
	}


	/**
	 * Log an install event to the server to get in app campaigns
	 * @param con
	 * @return
	 */
	public static boolean logInstallEvent(Context con) {

		// Sends event=INSTALL to the same smart trigger endpoint as logSmartEvents, but as a GET
		// with no body.
		RestClient client = null;

		try {
			client = new RestClient("https://smarttriggerapi.moengage.com/v1/autotriggerinapps", con, RestClient.API_VERSION.V1);
			client.AddParam("event", "INSTALL");
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "logInstallEvent", e);
			return false;
		}

		int resCode = client.getResponseCode();

		if (resCode == 200) {

			String response = client.getResponse();

			if (DEBUG) {
				Log.d(TAG, "logInstallEvent:Response: " + response);
			}

			// A null or empty body counts as failure, so the install event is not tracked.
			if (TextUtils.isEmpty(response)) {
				return false;
			}

			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(response);

				String status = jsonResponse.getString("result");
				// The literal comes first, so a null "result" value would compare false instead of
				// throwing.
				if ("OK".equals(status)) {
					if (DEBUG) {
						Log.d(TAG, "logInstallEvent:Received success response");
					}

					ArrayList<MoEInappMessage> newCampaigns = null;

					if (jsonResponse.has("campaignsInfo")) {
						newCampaigns = parseCampaignInfo(jsonResponse);
					}
					if (jsonResponse.has("eventsInfo")) {
						String eventList = parseEventsInfo(jsonResponse);
						if (DEBUG) {
							Log.d(TAG, "Smart Triggers: " + eventList);
						}
						MoEUtils.saveSmartTriggerList(con, eventList);
					}

					if (newCampaigns != null && newCampaigns.size() > 0) {
						// Campaigns are written to the database before the broadcast, so whoever
						// handles it can find them there.
						MOESqliteHelper dbHelper = MOESqliteHelper.getHelper(con);
						// Add all fetched campaigns to the DB
						for (MoEInappMessage inappMessage : newCampaigns) {
							dbHelper.addInAppMsg(inappMessage);
							if (DEBUG) {
								Log.d(TAG, "logInstallEvent: Adding In App Message to DB: " + inappMessage.getCid());
							}
						}

						// Try to show the in app now to see if there is a matching campaign
						Intent resultsIntent = new Intent("com.moe.pushlibrary.checkinapp");
						// These extras tell the receiver apart from the plain broadcast in
						// registerGCM, which carries none.
						resultsIntent.putExtra("tryToShowInApp", true);
						resultsIntent.putExtra("installCampaign", true);
						LocalBroadcastManager.getInstance(con).sendBroadcast(resultsIntent);
						if (DEBUG) {
							Log.d(TAG, "logInstallEvent: Completed processing");
						}
					}
					//On success, track the install event
					MoEHelper.getInstance(con).trackEvent("INSTALL", null);
					return true;
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "logInstallEvent: Parsing JSON", e);
			}

		} else if (resCode == NO_NETWORK) {
			Log.e(TAG, "logInstallEvent:No Network connection");
		}
		return false;
	}

}
