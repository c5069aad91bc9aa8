/*
 * Bundles static helpers the app's screens call: unit and category conversions, input validation,
 * login and logout state kept in the "com.dortanix.sellit" shared preferences, analytics events,
 * and two server calls. The server calls go through APICaller, and their listeners update
 * GlobalData or preferences when the response arrives. Most helpers read GlobalData directly, so
 * they expect the current user, category list or search settings to be loaded already; logout and
 * the email login write the same LOGGED_USER key.
 */
package com.dortanix.sellit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dortanix.sellit.models.AddItemResponse;
import com.dortanix.sellit.models.ListProfileImageRequest;
import com.dortanix.sellit.models.ListProfileImageResponse;
import com.dortanix.sellit.models.SearchSettingsModel;
import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.models.SellItItemImage;
import com.dortanix.sellit.models.SellingItemList;
import com.dortanix.sellit.models.SellitConversation;
import com.dortanix.sellit.models.User;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.moe.pushlibrary.MoEHelper;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel for positive values, e.g. 10.3
	 * dps at density 2.0 gives 20.6 + 0.5 = 21.1, cast to 21.
	 */
	public static int pixelFromDps(Context context, float dps) {
		return (int) (dps * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Derives an 8-character lowercase hex string from the SHA-256 digest of the id's bytes in the
	 * platform default charset.
	 */
	public static String getPassword(String id){
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(id.getBytes());
		byte[] digest = md.digest();
		// The digest is 32 bytes, so the format is "%064X". This zero-pads the BigInteger to all
		// 64 hex digits, so leading zero bytes still count before the first 8 characters are kept.
		return String.format("%0" + (digest.length*2) + "X", new BigInteger(1, digest)).toLowerCase().substring(0, 8);
	}
	
	/**
	 * The loop scans every category without breaking, so the last matching index wins. An unknown
	 * id returns 0, the same as a match at the first position.
	 */
	public static int indexFromCategory(int catId){
		int index = 0;
		for (int i = 0; i < GlobalData.mCurrentCategoryList.count(); i++){
			if (GlobalData.mCurrentCategoryList.categories.get(i).id == catId){
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Throws if the index is outside the current category list; there is no fallback as in
	 * indexFromCategory.
	 */
	public static int categoryFromIndex(int index){
		return GlobalData.mCurrentCategoryList.categories.get(index).id;
	}
	
	public static void cacheProfileImageUrls(Context context){
		String userList = "";
    	// For each conversation, picks whichever side of the last message is not the current user,
    	// and appends that id to a comma-separated list. Conversations with ids 5 and 9 give
    	// "5,9"; repeated ids are not removed.
    	for(SellitConversation conversation : GlobalData.mConversations.values()){
    		long userId;
    		if(conversation.lastMessageToId == GlobalData.mCurrentUser.id){
    			userId = conversation.lastMessageFromId;
    		}
    		else{
    			userId = conversation.lastMessageToId;
    		}
    		if(userList.compareTo("") != 0){
    			userList += ",";
    		}
    		userList += userId;
    		
    	}
    	// With no conversations the list stays empty and no request is made.
    	if(userList != null && userList.compareTo("") != 0){
			ListProfileImageRequest request = new ListProfileImageRequest();
			 request.userids = userList;
			//make the listing call
			APICaller.MakeNewAPICall(context, GlobalData.BASE_URL + "user/listprofileimage", SellItApplication.ConnectionMethod.POST, request, new MyMultipartResponseListener() {
				
				@Override
				public void onTransactionDone(int statusCode, String response) {
					Log.d("SELL IT","RESULT FROM ListProfileImageResponse" +response);
					ListProfileImageResponse profileresponse = new ListProfileImageResponse();
					profileresponse = (ListProfileImageResponse) profileresponse.initWithString(response);
					if (profileresponse != null && profileresponse.status != null && profileresponse.status.compareTo("OK") == 0) {
						// The image map is created lazily, and entries from earlier calls are
						// kept; a returned id overwrites its previous URL.
						if (GlobalData.mProfileImages==null) GlobalData.mProfileImages = new HashMap<>();
						for(int i=0;i<profileresponse.data.imageslist.size();i++) {
							GlobalData.mProfileImages.put(profileresponse.data.imageslist.get(i).id,
									profileresponse.data.imageslist.get(i).profileimageurl);
						}
					}
				}

			});
		}
		
	}
	
	/**
	 * Counts days by stepping startDate forward one day at a time until it is no longer before
	 * endDate. The caller's startDate object is changed in place, and an end date at or before the
	 * start gives 0.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {  
		long daysBetween = 0; 
		// A start time of exactly the epoch (0 ms) skips the loop and returns 3.
		if (startDate.getTime().getTime() == 0) daysBetween = 3;
		else
		while (startDate.before(endDate)) {  
			startDate.add(Calendar.DAY_OF_MONTH, 1);  
			daysBetween++;  
		}  
		return daysBetween;  
	}
	
	public static void callFacebookLogout(Context context) {
	    Session session = Session.getActiveSession();
	    if (session != null) {

	        if (!session.isClosed()) {
	            session.closeAndClearTokenInformation();
	        }
	    } else {
	    	// With no active session, a new session is made active and closed at once so that any
	    	// cached token information is cleared as well.
	    	session = new Session(context);
	        Session.setActiveSession(session);
	        session.closeAndClearTokenInformation();
	    }
		GlobalData.mCurrentSellingItemList=new SellingItemList();
		Log.d("SELL IT", "MARKED LOGOUT 222222");
		GlobalData.mIsUserLoggedin = false;
		SharedPreferences prefs = context.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// -1 in LOGGED_USER marks the logged-out state; getUserInfoFromEmailLogin writes the real
		// id to the same key.
		editor.putLong("LOGGED_USER",-1);
		editor.commit();
		Log.i("SELL IT", "LOGGED OUT OF FACEBOOK");
	}

	public static void clearAuthToken(Context context){
		SharedPreferences prefs = context.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The token key is set to an empty string rather than removed, so readers find the key
		// present but empty.
		editor.putString("AUTH_TOKEN","");
		editor.commit();
	}

	/**
	 * Re-parses a serialized item and posts it together with its image files as a multipart
	 * add-item request.
	 */
	public static void postTempItem(final Activity activity, String tempItemString) {
		SellItItem parser = new SellItItem();
		final SellItItem tempItem = (SellItItem) parser.initWithString(tempItemString);
		ArrayList<String> fileList = new ArrayList<String>();
		for(SellItItemImage img : tempItem.images) {
			// Each image url is passed as a file path for the multipart upload.
			fileList.add(img.url);
		}
		MyMultipartResponseListener responseListener =  new MyMultipartResponseListener() {

			@Override
			public void onTransactionDone(int statusCode, String response) {
				Log.d("SELL IT","RESULT FROM SAVEITEM" +response);
				AddItemResponse responseParser = new AddItemResponse();
				final AddItemResponse responseItem = (AddItemResponse) responseParser.initWithString(response);
				SearchSettingsModel itemSettings = GlobalData.mItemSearchSettings;
				if(itemSettings != null) {
					// Search settings are flagged changed on every response, whether or not the
					// post succeeded.
					itemSettings.settingsChanged = true;
				}
				if (responseItem != null && responseItem.status != null && responseItem.status.compareTo("OK") == 0) {
					SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// On success the item saved under the user's email key is blanked, so the same
					// temp item is not posted again.
					editor.putString(GlobalData.mCurrentUser.email,"");
					editor.commit();
					if(activity instanceof MainActivity) {
						final MainActivity mainActivity = (MainActivity) activity;
						if (mainActivity.mySellingItemsFragment != null && mainActivity.mySellingItemsFragment.isVisible()) {
							// The list refresh is posted to the UI thread because it touches the
							// fragment's views, and it only happens when that fragment is
							// currently visible.
							mainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mainActivity.mySellingItemsFragment.refreshMySellingItemList();
								}
							});
						}
					}
				}
			}
		};
		// The owner id is stamped just before sending, from the current user as it is at call
		// time.
		tempItem.userid = GlobalData.mCurrentUser.id;

		APICaller.MakeAPICallWithFiles(activity, GlobalData.BASE_URL + "item/additem", SellItApplication.ConnectionMethod.POST, tempItem, responseListener, fileList);

	}
	
	public static void getUserInfoFromEmailLogin(Activity activity, User user) {
		GlobalData.mCurrentUser = user;
		// A null profile image URL becomes "" before the user is saved to preferences.
		if(GlobalData.mCurrentUser.profileimageurl == null) {
			GlobalData.mCurrentUser.profileimageurl = "";
		}
		GlobalData.mCurrentUser.saveToUserDefaults(activity.getApplicationContext());
		FlurryAgent.setUserId(GlobalData.mCurrentUser.id+"");

		NanigansEventManager.getInstance().setUserId(GlobalData.mCurrentUser.id+"");
		
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    // The id and auth token are written in one commit to the same preferences file that the
	    // logout and clearAuthToken methods modify.
	    editor.putLong("LOGGED_USER",GlobalData.mCurrentUser.id);
	    editor.putString("AUTH_TOKEN", GlobalData.mCurrentUser.authtoken);
	    editor.commit();
	}

	public static void saveTempItemForEmail(Activity activity, String email, String tempItem) {
	}

	public void saveTempItem() {
	}

	public static boolean isEmailValid(String target) {
		boolean isEmailValid = false;
		// The local part allows letters, digits and listed symbols in dot-separated runs. The
		// domain needs at least one dot, and each label must start and end with a letter or digit;
		// matching ignores case.
		String expression  = "^[a-zA-Z0-9!#$%&\\'*+\\\\/=?^_`{|}~-]+(?:\\." +
		"[a-zA-Z0-9!#$%&\\'*+\\\\/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+" +
		"[a-zA-Z0-9]" +
		"(?:[a-zA-Z0-9-]*[a-zA-Z0-9])?$";
		CharSequence inputStr = target;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			isEmailValid = true;
		}
		return isEmailValid;

	}
	public static boolean isPhonenumberValid(String target) {

		boolean isPhoneValid = false;
		// Only the length is checked, 6 to 15 characters inclusive, so any characters pass, e.g.
		// "abcdef" is accepted.
		if(target.length()>=6 && target.length()<=15)
		{
			isPhoneValid= true;
		}
		return isPhoneValid;
		
     
   }
	
	public static boolean isPasswordValid(String target){
		// Null fails; lengths 6 to 100 inclusive pass.
		if ((target != null) && (target.length() >= 6) && (target.length() <= 100)) return true;
		return false;
	}
	
	public static void trackRegisterEvent(Context context, String category, String anid){
		FlurryAgent.logEvent(category);
		NanigansEventManager.getInstance().trackUserRegistration(anid);
		Tracker gtracker = ((SellItApplication) context.getApplicationContext()).getTracker(
				SellItApplication.TrackerName.APP_TRACKER);

		gtracker.setAppName("sell it");
		// The same anid serves as the registration id and as the analytics client id.
		gtracker.setClientId(anid);
		gtracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("New user registered").build());

	}
	
	public static void trackPostItemEvent(Activity activity, SellItItem item) {
		Log.v("SELL IT","TRACKING POST FOR ITEM: " + item.toString());
		NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, "postnewitem", new NanigansEventParameter("user_id", GlobalData.mCurrentUser.facebookid));

		FlurryAgent.logEvent("postnewitem");

		Tracker gtracker = ((SellItApplication) activity.getApplication()).getTracker(
				SellItApplication.TrackerName.APP_TRACKER);
		// Posting an item also marks the search settings changed and persists them, so the flag
		// survives a restart.
		GlobalData.mItemSearchSettings.settingsChanged = true;
		GlobalData.mItemSearchSettings.saveToUserDefaults(activity.getApplicationContext());
		gtracker.setAppName("sell it");
		gtracker.setClientId(""+GlobalData.mCurrentUser.id);

		gtracker.send(new HitBuilders.EventBuilder().setCategory("POST ITEM").setAction("ITEM_POSTED").build());


		final JSONObject newJson = new JSONObject();
		// If building the JSON throws, the exception is swallowed and the event is still sent with
		// whatever fields were added before the failure.
		try {
			newJson.put("Item_ID", item.itemid);
			newJson.put("Item_Title", item.title);
			newJson.put("Item_Description", item.description);
			newJson.put("Item_Category", item.category);
			newJson.put("Item_Category_ID ", item.categoryid);
			newJson.put("Item_Price", item.price);


		} catch (JSONException e) {

		}
		MoEHelper.getInstance(activity).trackEvent("Post_Item", newJson);

	}
	
	/**
	 * Returns the DATA column of the first row, or null when there is no row or no such column.
	 * The cursor is closed before returning.
	 */
	public static String getFilePathFromContentUri(Uri selectedImageUri, ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = contentResolver.query(selectedImageUri, filePathColumn, null, null, null);
		boolean hasRow = cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		// Both checks are needed: moveToFirst is false for an empty result, and getColumnIndex
		// returns -1 when the column is absent.
		filePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
		cursor.close();
		return filePath;
	}

}
