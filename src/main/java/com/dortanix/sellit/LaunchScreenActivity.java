/*
 * Runs the app's splash screen: it picks a destination from a deep link or notification extras,
 * restores the user's login, then gets a location and the first category and item lists before
 * handing off to MainActivity or GettingStartedActivity. Work moves as a chain of callbacks:
 * startLoggingIn leads by one of several routes to onDoneLoggingIn, which connects a
 * GoogleApiClient; onConnect then checks location settings, startGettingLocation waits on a
 * background thread for a location, and startGettingCategoryList and startGettingBuyItemList
 * follow in turn. Results are kept in GlobalData static fields that later screens read. No network
 * and failed location, category or item steps call showError, whose Retry restarts the chain at
 * startLoggingIn, and mExitActivity stops the later data callbacks once the activity is destroyed.
 */
package com.dortanix.sellit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.dortanix.sellit.models.BaseAPIRequest;
import com.dortanix.sellit.models.ListCategoriesRequest;
import com.dortanix.sellit.models.ListCategoriesResponse;
import com.dortanix.sellit.models.ListItemsResponse;
import com.dortanix.sellit.models.LoginEmailResponse;
import com.dortanix.sellit.models.LogoutRequest;
import com.dortanix.sellit.models.SearchSettingsModel;
import com.dortanix.sellit.models.User;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.moe.pushlibrary.MoEHelper;
import com.nanigans.android.sdk.NanigansEventManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements LocationOnConnectListener through onConnect; onDoneLoggingIn stores this activity as
 * GlobalData's mLocationConnectListener.
 */
public class LaunchScreenActivity extends Activity implements LocationOnConnectListener{

	/**
	 * Set in onCreate on the normal start path before login begins; anonymous callbacks and
	 * onDoneLoggingIn reach the activity through it. onCreate does not set it when it finishes
	 * early for a non-root or brought-to-front launch.
	 */
	public static LaunchScreenActivity mInstance;
	
	/**
	 * Request code passed to startResolutionForResult in checkLocationSettings and matched in
	 * onActivityResult to learn whether the user accepted the location settings change.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 510;
	
	protected boolean mCategoryListLoaded = false;
	protected boolean mBuyingProductListLoaded = false;

	/**
	 * Set in onDestroy; the location thread and the category and item callbacks check it so they
	 * stop instead of routing or showing dialogs after the activity is gone.
	 */
	private boolean mExitActivity = false;
	
	/**
	 * Created only on the full start path in onCreate, so every lifecycle hook guards it with a
	 * null check.
	 */
	private MoEHelper mHelper;
	
	/**
	 * Destination flags, set from the deep link or notification extras in onCreate and read when
	 * routing, either right away on a brought-to-front launch or after the item list loads;
	 * startGettingBuyItemList checks them in the order chat, registration popup, profile,
	 * conversations.
	 */
	public boolean mGoToChat = false;
	public boolean mGoToProfile = false;
	public boolean mOpenRegisteredPopup = false;
	public boolean mGoToConversations = false;
	/**
	 * Chat target, taken from a deep link's two path segments or from the notification extras,
	 * where a missing extra becomes -1.
	 */
	private Long mOtherUserId;
	private Long mItemId;
	/**
	 * Activation token from a deep link whose host is token; it is either handed straight to
	 * MainActivity or used as the auth token after the old user is logged out.
	 */
	String mToken = null;
	
	private Thread mLocationThread;
	
	/**
	 * Guards onConnect so location settings are checked once per attempt; the Retry button clears
	 * it before restarting login.
	 */
	private boolean mStartedGettingLocation = false;
	
	private boolean mStopAnimationThread  = false;
	
	/**
	 * Wraps the base context with Calligraphy so views inflated here pick up its font handling.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	
	/**
	 * Sorts out the launch: drops duplicate launcher starts, reads the destination, then either
	 * routes at once when the activity was only brought to front, or shows the splash and starts
	 * the login chain. The order matters: the destination flags must be set before both the
	 * brought-to-front branch and startLoggingIn read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SELL IT", "LAUNCH SCREEN ON CREATEE!!!!!!");
		GlobalData.mInForeground = true;
		super.onCreate(savedInstanceState);
		
		

        // Was this Activity brought to the front and intent cleared?
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            Log.i("SELL IT", "LAUNCH SCREEN ON CREATEE2222!!!!!!");
            // A launcher tap while the task already has other activities would otherwise start a
            // second splash flow on top of them; finishing here leaves the running task as it was.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.i("SELL IT", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                onBackPressed();
                finish();
                return;
            }

        }
        
		// Clears temporary-user login state left from earlier use of the app.
		GlobalData.mIsTempUserLoggedin = false;
		
		GlobalData.mTempUserEmail = "";
		GlobalData.mTempUserPassword = "";
		
		//Start push notification service
		Intent intentService = new Intent(getApplicationContext(), SellitPushNotificationService.class);
		startService(intentService);
		
		// Seeds the unseen-message count from the local chat store and shows it as the launcher
		// badge; the general push count starts at zero.
		GlobalData.mNumUnseenMessages = ChatDataSource.numUnreadMessages(getApplicationContext());
		GlobalData.mNumUnreadGeneralPushes=0;
		BadgeUtils.setBadge(getApplicationContext(), GlobalData.mNumUnseenMessages);
        
		NanigansEventManager.getInstance().onApplicationCreate(getApplicationContext(), "YOUR_FACEBOOK_APP_ID", 0);
		NanigansEventManager.getInstance().trackAppLaunch();
		
		// Get tracker.
	    Tracker t = ((SellItApplication) getApplication()).getTracker(SellItApplication.TrackerName.APP_TRACKER);
	    
	    // The app start is logged to Flurry, Google Analytics and MoEngage.
	    FlurryAgent.logEvent("APP STARTED");

	    // Send an app start event.
	    t.send(new HitBuilders.EventBuilder()
        .setCategory("SELL IT")
        .setAction("APP STARTED")
        .build());
		
        MoEHelper.getInstance(this).trackEvent("Open_app", new JSONObject());
        
        mToken=null;
        
        // Read the data from the intent if it exists
        try
        {
        	// Deep link parsing: host token sets mToken from the first path segment; hosts
        	// sellingItemList and conversations only set a flag; any other host is read as a chat
        	// link, so a link with host x and path /12/34 gives item 12 and other user 34. A null
        	// host, a missing segment or a non-numeric id throws, and the catch below leaves that
        	// destination flag unset.
        	Uri data = getIntent().getData(); 
				 
				 if (data != null)
					{
	        		Log.i("SELL IT", "DATA= " + data);
					data.getScheme();
					String host = data.getHost();
					List<String> params = data.getPathSegments();
					if (host.compareTo("token")==0)
					{
						mToken = params.get(0);
						mOpenRegisteredPopup = true;
					}
					else if(host.compareTo("sellingItemList")==0)
						mGoToProfile = true;
					else if(host.compareTo("conversations")==0)
						mGoToConversations = true;
					else
					{
						mItemId = Long.valueOf(params.get(0));
						mOtherUserId = Long.valueOf(params.get(1));
						mGoToChat = true;
					}
				}
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        // A launch from the recent-apps list replays the original intent, so the notification
        // extras below are ignored then and an old chat is not reopened.
        boolean launchedFromHistory = false;

        if (getIntent() != null) {
        	launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        }

        if( getIntent().getBooleanExtra("UNREAD_MESSAGES", false ) && !launchedFromHistory)
        {
        	mGoToConversations = true;
        	Log.i("SELL IT", "UNREAD MESSAGES!!!!!!");
        }
        
        if( getIntent().getBooleanExtra("OPENED_NOTIFICATION", false ) && !launchedFromHistory)
        {
        	// Notification extras replace any chat ids from a deep link; -1 stands for a missing
        	// extra.
        	mItemId = getIntent().getLongExtra("CHAT_ITEM_ID_KEY", -1);
        	mOtherUserId = getIntent().getLongExtra("CHAT_OTHER_USER_ID_KEY", -1);
        	mGoToChat = true;
        	Log.i("SELL IT", "GOTOCHAT IS TRUE 22222!!!!!!");
        }
        
        	// When an existing task was only brought to front, no splash or data loading runs; the
        	// flags go straight to MainActivity and the activity finishes. Only popup, chat and
        	// conversations are routed here; a profile link or no flag just finishes.
        	if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        		Log.i("SELL IT", "LAUNCH ACTIVITY WAS ONLY BROUGHT TO FRONT");
        		if( mOpenRegisteredPopup )
        		{
            		SharedPreferences prefs = getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
            		String authtoken = prefs.getString("AUTH_TOKEN", "");
            		Log.i("SELL IT", "SAVED AUTH TOKEN PRESENT: " + (authtoken != null && authtoken.length() > 0));
            		// With no saved token the activation token is passed straight to MainActivity;
            		// otherwise the device is logged out first so the old user is cleared before
            		// MainActivity gets the token.
            		if( authtoken == null  || authtoken.compareTo("")==0 )
            			startMainActivityFromConfirmMail(mToken);
            		else
            		{
            			// Copied to a final local so the anonymous callback can read it.
            			final String finalToken = mToken;
            			LogoutRequest req = new LogoutRequest();
            			req.deviceid =  Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
            			APICaller.MakeNewAPICall(this.getApplicationContext(), GlobalData.BASE_URL + "user/logout", SellItApplication.ConnectionMethod.POST, req, new MyMultipartResponseListener() {
            				
            				@Override
            				public void onTransactionDone(int statusCode, String responseString) {
            					Log.i("SELL IT", "RESPONSE FROM LOGOUT: " + responseString);
            					GlobalData.mCurrentUser = new User();
            					
            					MoEHelper.getInstance(LaunchScreenActivity.mInstance).setUserAttribute("USER_ATTRIBUTE_UNIQUE_ID","");

            					  
            					startMainActivityFromConfirmMail(finalToken);
            					
            				}
            			});
            		}
        		
        		}
        		else if( mGoToChat )
        		{
        			Log.i("SELL IT", "START MAIN ACTIVITY GO TO CHAT= ");
        			
        			Intent intent =  new Intent(getBaseContext(), MainActivity.class);
        			// Reuses an existing MainActivity and clears activities above it, the same
        			// flags the later routing uses.
        			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	   		intent.putExtra("GO_TO_CHAT", true);
        	   		intent.putExtra("OTHER_USER_ID", mOtherUserId);
        	   		intent.putExtra("ITEM_ID", mItemId);
    		    	startActivity(intent);
    		    	finish();
        		}
        		else if( mGoToConversations )
        		{
        			Log.i("SELL IT", "START MAIN ACTIVITY GO TO CHAT= ");
        			
        			Intent intent =  new Intent(getBaseContext(), MainActivity.class);
        			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	   		intent.putExtra("GO_TO_CONVERSATIONS", true);
    		    	startActivity(intent);
    		    	finish();
        		}
            		
        		finish();
        	} else {
        		Log.i("SELL IT", "ON CREATEE2!!!!!!");
        		
        		// Full start: shows the splash with its dot animation and spinning frame before
        		// any data is loaded.
        		setContentView(R.layout.activity_launch_screen);
        		
            
                        ImageView loadingDots = (ImageView)findViewById(R.id.intro_dots);
            
                        final AnimationDrawable dotAnim = (AnimationDrawable)loadingDots.getDrawable();
                        // Programmatically start the animation. 
                        loadingDots.post(new Runnable() {
                             public void run() {
                            	 dotAnim.start();     
                             }
                        });
                        
                        FrameLayout imgView =  (FrameLayout)findViewById(R.id.launch_screen_spinner);
                        imgView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate));
        		
        		// Set a reference to our instance so it can be accessed
                // without the need to reference the Activity context
        		mInstance = this;
        		
        		// An EXIT extra closes the app through this activity; ERROR shows the retry dialog
        		// without loading anything; any other intent runs the full start.
        		if (getIntent().getBooleanExtra("EXIT", false)) {
        			Log.i("SELL IT", "ON EXIT!!!!!!");
        		    finish(); 
        		    }else if (getIntent().getBooleanExtra("ERROR", false)) {
        		    	Log.i("SELL IT", "ON ERROR 1");
        		    	showError();
        		    
        		}
        		else{
        			// Creates the MoEngage helper used by the lifecycle hooks and registers for
        			// pushes with the app icon.
        			mHelper = new MoEHelper(this);
            		
            		mHelper.initialize("YOUR_GCM_PROJECT_NUMBER", "YOUR_MOENGAGE_APP_ID");
                     mHelper.Register(R.drawable.icon);
                     
                     /* Clear leftover images from the photos folder. */
                     try {
        				// Removes leftover image files in the Images folder on external storage; a
        				// failure is logged and the start goes on.
        				deleteDirectory(new File(Environment.getExternalStorageDirectory().getPath()+"/Images"));
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                     
                     
                     // No network shows the retry dialog; otherwise Play services are checked, the
                     // current user and chat cache are reset, and login starts.
                     if( !isOnline() )
                     {
                    	 Log.i("SELL IT", "ON ERROR 2");
                    	 showError();
                     }
                     else
                     {
                    	 checkPlayServices();
                    	 
                    	 GlobalData.mCurrentUser = new User();
                         
                         ChatDataSource.ClearChatCache();
                         startLoggingIn(savedInstanceState);
                     }
        		}
            }
	}
	
	/**
	 * Sends chats stored locally to the server with a PUT to chat/conversations and then continues
	 * the start. Each path calls onDoneLoggingIn exactly once: a 200 also clears the local chat
	 * database and reloads the first page of conversations, while any other status keeps the local
	 * chats; no local list skips the upload.
	 */
	private void uploadLocalConversations(final Bundle savedInstanceState)
	{
		String finalList = ChatDataSource.getLocalConversationsAsJsonString(LaunchScreenActivity.this);
		
		if( finalList != null )
		{
			MyMultipartResponseListener listener=new MyMultipartResponseListener() {
				
				@Override
				public void onTransactionDone(int statusCode, String responseString) {
					Log.d("SELL IT", "RESULT FROM UPLOAD LOCAL CONVERSATIONS : " + responseString + "STATUS CODE: " + statusCode);
					
					switch (statusCode) {
						case 200:{
							onDoneLoggingIn();
							ChatDataSource.clearChatDatabase(LaunchScreenActivity.this);
							APICaller.getConversations(getApplicationContext(), 0, GlobalData.CONVERSATIONS_LOADED_PER_CALL, null);
						}
						break;
						default:{
							onDoneLoggingIn();
						}
						break;
					}
				}
			};
				
				
			String url = GlobalData.BASE_JAVA_URL+ "chat/conversations";
			Log.d("SELL IT", "CALL METHOD: " + url + " with params: " + finalList);
			APICaller.executePut(getApplicationContext(), url, finalList, listener);		
		}
		else
		{
			onDoneLoggingIn();
		}
		
		
		Log.d("SELL IT", "CONVERSATION LIST: " + finalList);
	}
	
	/**
	 * Restores a login by one of three routes: with no saved token and no activation link it uses
	 * an open Facebook session or continues logged out; a saved token goes to loginWithAuthToken;
	 * an activation link logs the device out and then logs in with the link's token. Retry calls
	 * this again, so the shared Facebook helper below is created once and reused.
	 */
	private void startLoggingIn(final Bundle savedInstanceState){
		
		GlobalData.mCurrentUser = new User();

		// Every Facebook outcome moves the start on to onDoneLoggingIn; only success also marks
		// the user logged in. onFacebookSessionOpened does nothing here.
		OnLoggedInListener loggedinlistener = new OnLoggedInListener() {
					
				@Override
				public void onLoggedInSuccess() {
						super.onLoggedInSuccess();
						
						Log.i("SELL IT", "ON LOGGED IN LAUNCH SCREEN");
						GlobalData.mIsUserLoggedin = true;
						
						onDoneLoggingIn();
				}
		
				@Override
				public void onFacebookSessionOpened(Session session) {
				}
					
					@Override
					public void onLoggedOut() {
						super.onLoggedOut();
						
						Log.i("SELL IT", "ON LOGGED OUT IN LAUNCH SCREEN");
						onDoneLoggingIn();
					}
					
					@Override
					public void onLoginFail() {
						super.onLoginFail();
						
						Log.i("SELL IT", "ON LOGIN FAIL IN LAUNCH SCREEN");
						// The start goes on without a login, as after a refused saved token.
						onDoneLoggingIn();
					}
		};
			
		
		
		SharedPreferences prefs = getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
		String authtoken = prefs.getString("AUTH_TOKEN", "");
		Log.i("SELL IT", "SAVED AUTH TOKEN PRESENT: " + (authtoken != null && authtoken.length() > 0));
		// A pending activation link takes the else branch even with no saved token, since its
		// token replaces any saved one.
		if( ( authtoken == null  || authtoken.compareTo("")==0 ) && !mOpenRegisteredPopup ){
			if( Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			{
				Log.i("SELL IT", "SESSION IS OPENED IN LAUNCH SCREEN");
				
				FacebookHelper.getInstance().getFacebookUserInfo(Session.getActiveSession(), loggedinlistener);
			}
			else
			{
			Log.i("SELL IT", "NOT LOGGED IN IN LAUNCH SCREEN");
			GlobalData.mIsUserLoggedin = false;
			onDoneLoggingIn();
			}
		}
		else {
			if( !mOpenRegisteredPopup )
				loginWithAuthToken(authtoken, savedInstanceState);
			else
			{
				final String finalToken = mToken;
				LogoutRequest req = new LogoutRequest();
    			// Logout identifies the device by its Android ID.
    			req.deviceid =  Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    			
    			APICaller.MakeNewAPICall(this.getApplicationContext(), GlobalData.BASE_URL + "user/logout", SellItApplication.ConnectionMethod.POST, req, new MyMultipartResponseListener() {
    				
    				@Override
    				public void onTransactionDone(int statusCode, String responseString) {
    					Log.i("SELL IT", "RESPONSE FROM LOGOUT: " + responseString);
    					GlobalData.mCurrentUser = new User();
    					MoEHelper.getInstance(LaunchScreenActivity.mInstance).setUserAttribute("USER_ATTRIBUTE_UNIQUE_ID","");
    					loginWithAuthToken(finalToken, savedInstanceState);
    					
    				}
    			});
			}
		}
		
		
		// The UiLifecycleHelper lives in GlobalData and is created only once, keeping the listener
		// of that first call; onCreate is forwarded to it on every call with the given state.
		if( GlobalData.uiHelper == null )
		{
			Log.i("SELL IT", "CREATE FACEBOOK LOGIN HELPER IN LAUNCH SCREEN");
			GlobalData.uiHelper = new UiLifecycleHelper(LaunchScreenActivity.this, new FacebookSessionStatusCallback( loggedinlistener ));
		}
		 
		GlobalData.uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Opens MainActivity on the activation screen with the token, reusing it and clearing
	 * activities above it, and closes the splash.
	 */
	private void startMainActivityFromConfirmMail(String token)
	{
		Intent intent =  new Intent(getBaseContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FROM_ACTIVATION_EMAIL", true);
		intent.putExtra("FROM_ACTIVATION_EMAIL_TOKEN", token);
	   	
		startActivity(intent);
		finish();
	}
	
	/**
	 * Checks a token with user/getprofile, whose request has no fields; the token is put on the
	 * current user before the call. On an OK status the profile becomes the current user, its id
	 * and the token are saved to preferences for the next start, and local chats are uploaded,
	 * which calls onDoneLoggingIn; conversations and the blacklist are also fetched. Any other
	 * response, including an unreadable one, marks the user logged out and continues.
	 */
	public void loginWithAuthToken(final String authtoken, final Bundle savedInstanceState)
	{
		GlobalData.mCurrentUser.authtoken = authtoken;
		
		
		MyMultipartResponseListener loginlistener = new MyMultipartResponseListener()
  		{

  			@Override
  			public void onTransactionDone(int statusCode, String responseString) {
  				
  				
  					LoginEmailResponse response = new LoginEmailResponse();
  					LoginEmailResponse responseObj = (LoginEmailResponse)response.initWithString(responseString);
  					Log.i("SELL IT", "RESPONSE FROM GET PROFILE= " + responseObj +  " status code= " + statusCode + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
  					
  					if( responseObj != null && responseObj.status != null && responseObj.status.compareTo("OK")==0 )
  					{
  						GlobalData.mCurrentUser = responseObj.data.userprofile;
  						
  						// New accounts are reported as an email registration with the user's id.
  						if( responseObj.data!=null &&  responseObj.data.userprofile != null && responseObj.data.userprofile.is_new )
  							Utils.trackRegisterEvent(LaunchScreenActivity.mInstance, "email_registration", responseObj.data.userprofile.id+"");
  						
  						FlurryAgent.setUserId(GlobalData.mCurrentUser.id+"");
  						
  						NanigansEventManager.getInstance().setUserId(GlobalData.mCurrentUser.id+"");

  						SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
  						SharedPreferences.Editor editor = prefs.edit();
  						editor.putLong("LOGGED_USER", GlobalData.mCurrentUser.id);
  						editor.putString("AUTH_TOKEN", authtoken);
  						
  						editor.commit();
  						
  						// Starts an empty conversation map for the newly loaded user before
  						// conversations are uploaded and fetched.
  						GlobalData.mConversations = new HashMap<>();
  						
  						uploadLocalConversations(savedInstanceState);
  						
  						APICaller.getConversations(getApplicationContext(), 0, GlobalData.CONVERSATIONS_LOADED_PER_CALL, null);
  						
  						APICaller.getUserBlacklist(getApplicationContext(), null);
  						
  						GlobalData.mIsUserLoggedin = true;
  						
  					}
  					else
  					{
  						GlobalData.mIsUserLoggedin = false;
  						onDoneLoggingIn();
  					}
  				
  			}
  		};
  		
  		Log.i("SELL IT", "BEFORE CALLING GET PROFILE");
  		APICaller.MakeNewAPICall(this.getApplicationContext(), GlobalData.BASE_URL + "user/getprofile", SellItApplication.ConnectionMethod.POST, new BaseAPIRequest(){
  			
  			public ArrayList<NameValuePair> getNameValuePairList()
  			{
  			    final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
  				
  				
  				return nameValuePairs;
  			}
  		}, loginlistener, 10000);
	}
	
	/**
	 * Common end of the login routes: builds a new GoogleApiClient for location, with GlobalData
	 * as its connection and failure callbacks, connects it, and stores this activity as
	 * GlobalData's LocationOnConnectListener, whose onConnect starts the settings check. Each
	 * Retry builds another client.
	 */
	public void onDoneLoggingIn()
	{
		
		GlobalData.getInstance().mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
		.addApi(LocationServices.API)
        .addConnectionCallbacks(GlobalData.getInstance())
        .addOnConnectionFailedListener(GlobalData.getInstance())
        .build();
		
		GlobalData.getInstance().mGoogleApiClient.connect();
		GlobalData.getInstance().mLocationConnectListener = mInstance;
		
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so the EXIT check in onStart reads the newest one when this
	    // instance is reused.
	    setIntent(intent);
	    Log.i("SELL IT", "ON NEW INTENT!!!!!");
	}
	
	public void onDestroy() {
	    super.onDestroy();
	    if( GlobalData.uiHelper != null )
	    	GlobalData.uiHelper.onDestroy();
	    Log.i("SELL IT", "ON DESTROY!!!!!");
	    mExitActivity = true;
	}
	
	/**
	 * Lets the Facebook helper save its session state with the activity's.
	 */
	public void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
	    if( GlobalData.uiHelper != null )
	    	GlobalData.uiHelper.onSaveInstanceState(savedState);
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	    GlobalData.mInForeground = true;
	    if (mHelper != null)
	    	mHelper.onStart(this);
	    
	    
	    Log.i("SELL IT", "LAUNCH ACTIVITY ON START!!!!!!");
	    // An EXIT intent delivered to a running instance closes it here, since onNewIntent stores
	    // it first.
	    if (getIntent().getBooleanExtra("EXIT", false)) {
	    	Log.i("SELL IT", "ON EXIT!!!!!!");
	    	finish();
	    }
	  }
	  
	  
	@Override
	  protected void onStop() {
	    super.onStop();
	    if (mHelper != null)
	    	mHelper.onStop(this);
	  }
	
	  
	@Override
	protected void onResume() {
	    super.onResume();
	    GlobalData.mInForeground = true;
	    Log.i("SELL IT", "LAUNCH ACTIVITY ON RESUME!!!!!!");
	    if (mHelper != null)
	    	mHelper.onResume(this);

	    Session session = Session.getActiveSession();
	    // Only an opened or closed Facebook session is passed on, and onSessionStateChange just
	    // logs it.
	    if (session != null &&
	           (session.isOpened() || session.isClosed()) ) {
	            // NOTE: this is the callback for onSessionStateChange
	            onSessionStateChange(session, session.getState(),null);
	    }
	    if( GlobalData.uiHelper != null )
	    	GlobalData.uiHelper.onResume();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Marks the app as in the background while the splash is hidden.
	    GlobalData.mInForeground = false;
	    if (mHelper != null)
	    	mHelper.onPause(this);
	    if( GlobalData.uiHelper != null )
	    	GlobalData.uiHelper.onPause();
	}
	
	/**
	 * Location settings answer: OK starts getting location, cancel shows the error dialog, other
	 * codes do nothing. A cancel (result 0) from the Play services dialog finishes the activity;
	 * that request returns before the Facebook helper sees it, while every other code reaches it.
	 */
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch( requestCode )
		{
			case REQUEST_CHECK_SETTINGS:
			{
				switch (resultCode)
				{
					case Activity.RESULT_OK:
					{
						startGettingLocation();
					} break;
					case Activity.RESULT_CANCELED:
					{
						showError("Could not get your location!");
					} break;
					default:
					{
						
					} break;
				}
			} break;
			case CONNECTION_FAILURE_RESOLUTION_REQUEST:
				if (resultCode == 0) {
					finish();
				}
				
			  return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		if( GlobalData.uiHelper != null )
			GlobalData.uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	        Log.i("SELL IT", "Logged in...");
	    } else if (state.isClosed()) {
	        Log.i("SELL IT", "Logged out...");
	    } else {
	    	 Log.i("SELL IT", "Unknown state: " + state);
	    }
	}
	
	/**
	 * Asks GlobalData for the last location, then waits on a new thread up to 10 seconds for
	 * mCurrentUserLocation to become non-null. A location found in time, say after 3 s, marks the
	 * service ready and the category load starts; none after 10 s shows the error dialog. If
	 * mLocationServiceReady is already true the loop is skipped and the location is checked at
	 * once; destroying the activity ends the wait.
	 */
	public void startGettingLocation()
	{
		Log.i("SELL IT", "STARTED GETTING LOCATION");
	    
	    GlobalData.getInstance().getLastLocation();
		
		final long time = System.currentTimeMillis();
		
		mLocationThread = new Thread( 
			new Runnable() { 
				public void run() 
				{	
					Log.i("SELL IT", "Time= " + time );	
					while( !GlobalData.getInstance().mLocationServiceReady )
					{
						Log.i("SELL IT", "UPDATED Time= " +  (System.currentTimeMillis()-time) );
						if( mExitActivity )
							return;
						
						if( GlobalData.mCurrentUserLocation != null )
							GlobalData.getInstance().mLocationServiceReady = true;
						
						// At the timeout a location that arrived late still counts; only a null
						// location fails.
						if( (System.currentTimeMillis()-time) > 10000 )
						{
							Log.i("SELL IT", "Location timed out");
							
							if( GlobalData.mCurrentUserLocation == null )
							{
								Log.i("SELL IT", "ON ERROR 5");
								showError("Could not get your location!");
								return;
							}
							else
								GlobalData.getInstance().mLocationServiceReady = true;
						}
					}
					Log.i("SELL IT", "EXIT ACTIVITY= " + mExitActivity );	
					if( !mExitActivity )
					{
						if( GlobalData.mCurrentUserLocation != null )
							startGettingCategoryList();
						else
							showError("Could not get your location!");
					}
				} 
			}); 
		mLocationThread.start();
	}
	
	/**
	 * Loads categories twice from item/listcaterories: the plain request fills
	 * GlobalData.mCurrentCategoryList, and a second request with a build name supplies image URLs
	 * stored on each category as its white image. Only when both succeed does the item list load;
	 * either failure shows the error dialog.
	 */
	private void startGettingCategoryList()
	{
		ListCategoriesRequest req = new ListCategoriesRequest();
		APICaller.MakeNewAPICall(this.getApplicationContext(), GlobalData.BASE_URL + "item/listcaterories", SellItApplication.ConnectionMethod.POST, req, new MyMultipartResponseListener() {
			
			@Override
			public void onTransactionDone(int statusCode, String responseString) {
				Log.i("SELL IT", "RESPONSE FROM GET CATEGORY LIST111= " + responseString + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				
				
				if( mExitActivity )
					return;
				
				ListCategoriesResponse response = new ListCategoriesResponse();
				ListCategoriesResponse responseObj = (ListCategoriesResponse)response.initWithString(responseString);
				Log.i("SELL IT", "RESPONSE FROM GET CATEGORY LIST= " + responseString + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				if( responseObj != null && responseObj.status != null && responseObj.status.compareTo("OK")==0 )
				{
					
					GlobalData.mCurrentCategoryList = responseObj.data;
					
					
					
					ListCategoriesRequest req = new ListCategoriesRequest();
					req.buildname = "androidS5white";
					APICaller.MakeNewAPICall(LaunchScreenActivity.this.getApplicationContext(), GlobalData.BASE_URL + "item/listcaterories", SellItApplication.ConnectionMethod.POST, req, new MyMultipartResponseListener() {
						
						@Override
						public void onTransactionDone(int statusCode, String responseString) {
							Log.i("SELL IT", "RESPONSE FROM GET CATEGORY LIST2222= " + responseString + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							
							
							if( mExitActivity )
								return;
							
							ListCategoriesResponse response = new ListCategoriesResponse();
							ListCategoriesResponse responseObj = (ListCategoriesResponse)response.initWithString(responseString);
							Log.i("SELL IT", "RESPONSE FROM GET CATEGORY LIST= " + responseString + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							if( responseObj != null && responseObj.status != null && responseObj.status.compareTo("OK")==0 )
							{
								// Pairs categories by index, so the second response must hold at
								// least as many entries as the first, in the same order. Both
								// images of each are prefetched at 100 by 100 into Picasso's cache
								// without a target view.
								for (int i=0; i<GlobalData.mCurrentCategoryList.count(); i++)
									{
									GlobalData.mCurrentCategoryList.categories.get(i).setImageWhiteUrl(new String(responseObj.data.categories.get(i).getImageUrl()));
									
									Picasso.with(LaunchScreenActivity.this.getApplicationContext()).load(GlobalData.mCurrentCategoryList.categories.get(i).getImageUrl()).resize(100, 100).fetch();
									Picasso.with(LaunchScreenActivity.this.getApplicationContext()).load(GlobalData.mCurrentCategoryList.categories.get(i).getImageWhiteUrl()).resize(100, 100).fetch();
									}
								
								startGettingBuyItemList();
							}
							else
							{
								Log.i("SELL IT", "RESPONSE FROM GET CATEGORY LIST FAILED= " + responseString);
								showError();
							}
						}
					}, 10000);
					
				}
				else
				{
					Log.i("SELL IT", "RESPONSE FROM GET CATEGORY LIST FAILED= " + responseString);
					showError();
				}
				
			}
		}, 10000);
	}
	
	/**
	 * Builds the first item search from saved settings, or defaults when none are saved, forcing
	 * the current location and user, offset 0, empty text and category 0, and saves it back before
	 * posting it.
	 */
	private void startGettingBuyItemList()
	{
		GlobalData.mItemSearchSettings = SearchSettingsModel.loadFromUserDefaults(getApplicationContext());
		if( GlobalData.mItemSearchSettings == null)
			GlobalData.mItemSearchSettings = new SearchSettingsModel();
		
		GlobalData.mItemSearchSettings.latitude = GlobalData.mCurrentUserLocation.getLatitude();
		GlobalData.mItemSearchSettings.longitude = GlobalData.mCurrentUserLocation.getLongitude();
		GlobalData.mItemSearchSettings.userid = GlobalData.mCurrentUser.id;
		GlobalData.mItemSearchSettings.offset = 0;
		GlobalData.mItemSearchSettings.searchtext = "";
		GlobalData.mItemSearchSettings.categoryid = 0;
		
		GlobalData.mItemSearchSettings.saveToUserDefaults(getApplicationContext());
		
		APICaller.MakeNewAPICall(this.getApplicationContext(), GlobalData.BASE_URL + "item/listitemswithshortinfo", SellItApplication.ConnectionMethod.POST, GlobalData.mItemSearchSettings, new MyMultipartResponseListener() {
			
			@Override
			public void onTransactionDone(int statusCode, String responseString) {
				
				if( mExitActivity )
					return;
				
				ListItemsResponse response = new ListItemsResponse();
				ListItemsResponse responseObj = (ListItemsResponse)response.initWithString(responseString);
				// On success the item list is stored and the activity routes by the first set
				// flag: chat, activation popup, profile, conversations, then the getting-started
				// screen on a first run, or plain MainActivity. The popup route passes no token;
				// on this path the token was already used to log in.
				if( responseObj != null && responseObj.status != null && responseObj.status.compareTo("OK")==0 )
				{
					Log.i("SELL IT", "RESPONSE FROM GET ITEM LIST= " + responseString + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					GlobalData.mCurrentBuyingItemList = responseObj.data;
					
					mStopAnimationThread = true;
					
					SharedPreferences prefs = getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
					// FIRST_TIME defaults to true, so a device with no stored value goes to
					// GettingStartedActivity; this method never writes it.
					boolean isFirst = prefs.getBoolean("FIRST_TIME", true);
					
					if( mGoToChat )
					{
						
						Log.i("SELL IT", "START MAIN ACTIVITY GO TO CHAT= ");
						Intent intent =  new Intent(getBaseContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("GO_TO_CHAT", true);
						intent.putExtra("OTHER_USER_ID", mOtherUserId);
						intent.putExtra("ITEM_ID", mItemId);
				    	startActivity(intent);
				    	finish();
					}
					else if( mOpenRegisteredPopup )
					{
						Intent intent =  new Intent(getBaseContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("FROM_ACTIVATION_EMAIL", true);
				    	startActivity(intent);
				    	finish();
					}
					else if( mGoToProfile )
					{
						Intent intent =  new Intent(getBaseContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("GO_TO_PROFILE", true);
						startActivity(intent);
						finish();
					}
					else if( mGoToConversations )
					{
						Intent intent =  new Intent(getBaseContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("GO_TO_CONVERSATIONS", true);
				    	startActivity(intent);
				    	finish();
					}
					else if( isFirst )
					{
						Intent intent =  new Intent(getBaseContext(), GettingStartedActivity.class);
						startActivity(intent);
						finish();
					}
					else
					{
						Intent intent =  new Intent(getBaseContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
				else
				{
					Log.i("SELL IT", "RESPONSE FROM GET ITEM LIST FAILED= " + responseString);
					// A failed search clears its saved text before the error dialog appears.
					GlobalData.mItemSearchSettings.searchtext = "";
					GlobalData.mItemSearchSettings.saveToUserDefaults(getApplicationContext());
					showError();
				}
				
			}
		});
		
	}
	
	//Check google play api.
	private boolean checkPlayServices() {
	    // A recoverable status shows Google's fix dialog with
	    // CONNECTION_FAILURE_RESOLUTION_REQUEST, whose cancel finishes the activity in
	    // onActivityResult; an unrecoverable one closes the activity at once. Returns true only
	    // when services are available.
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	    if(status != ConnectionResult.SUCCESS) {
	        if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
	            showErrorDialog(status);
	            return false;
	        } else {
            	mInstance.finish();
            	return false;
	        }
	    }
	    return true;
	}
	/**
	 * Request code for the Play services error dialog, matched in onActivityResult.
	 */
	static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 1001;

	void showErrorDialog(int code) {
		Log.i("SELL IT", "ON ERROR 4");
		GooglePlayServicesUtil.getErrorDialog(code, mInstance,
				CONNECTION_FAILURE_RESOLUTION_REQUEST).show();
	}
	
	// Check network connection
		public boolean isOnline() {
			// True only when an active network exists and reports both connected and available; no
			// active network gives false.
			ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if ((netInfo != null && netInfo.isConnected()
					&& netInfo.isAvailable())) {
				return true;
			} else
				return false;

		}
		
		
		void showError()
		{
			showError("There was an error communicating with the servers");
		}

		/**
		 * Can be called from the location thread or network callbacks, so the dialog is built on
		 * the UI thread. It cannot be cancelled, so the user must pick Retry or Exit. Retry, when
		 * online, clears mStartedGettingLocation and restarts from startLoggingIn with an empty
		 * Bundle; offline it opens a new error dialog.
		 */
		void showError(final String message)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					Log.i("SELL IT", "SHOW ERROR!!!!!!!!!!!!!!!!");
					mStopAnimationThread = true;
					final Dialog alertDialog = new Dialog(LaunchScreenActivity.this, R.style.MyDialogTheme);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.setContentView(R.layout.dialog_layout);
					TextView title = (TextView)alertDialog.findViewById(R.id.dialog_title);
					TextView messageView = (TextView)alertDialog.findViewById(R.id.dialog_message);
					title.setText("Sorry");
					
					messageView.setText(message);

					LinearLayout buttonLayout = (LinearLayout)alertDialog.findViewById(R.id.dialog_two_button_layout);
					buttonLayout.setVisibility(View.VISIBLE);
					Button buttonPositive = (Button)alertDialog.findViewById(R.id.dialog_button_positive);
					Button buttonNegative = (Button)alertDialog.findViewById(R.id.dialog_button_negative);
					
					buttonPositive.setText("Retry");
					buttonPositive.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							if (isOnline()) {
								mStartedGettingLocation = false;
								startLoggingIn(new Bundle());
							}else{
                           	 Log.i("SELL IT", "ON ERROR 3");
                           	 showError();
                            }
						}
					});
					
					
					buttonNegative.setText("Exit");
					buttonNegative.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							finish();
						}
					});
					
					alertDialog.setCancelable(false);
					alertDialog.show();
					
					
				}
			});

		}

		@Override
		public void onConnect() {
			Log.i("SELL IT", "ON CONNECTION SUCCESS IN LAUNCH SCREEN");
			if( !mStartedGettingLocation )
			{
				mStartedGettingLocation = true;
				checkLocationSettings();
			}
		}

		/**
		 * Checks GlobalData's location request against the device settings. Every status except
		 * RESOLUTION_REQUIRED goes on to startGettingLocation, which then times out if no location
		 * comes; RESOLUTION_REQUIRED shows the system dialog, and onActivityResult continues with
		 * REQUEST_CHECK_SETTINGS.
		 */
		private void checkLocationSettings()
		{
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(GlobalData.getInstance().mLocationRequest);
			PendingResult<LocationSettingsResult> result =
					       LocationServices.SettingsApi.checkLocationSettings(GlobalData.getInstance().mGoogleApiClient, builder.build());
			
			result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				   
				   @Override
				   public void onResult(LocationSettingsResult result) {
				       final Status status = result.getStatus();
				       result.getLocationSettingsStates();
				       Log.i("SELL IT", "ON RESLT STATUS: " + status.getStatusCode());
				       switch (status.getStatusCode()) {
				           case LocationSettingsStatusCodes.SUCCESS:
				               // All location settings are satisfied. The client can initialize location
				               // requests here.
				        	   startGettingLocation();
				               break;
				           case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				               // Location settings are not satisfied. But could be fixed by showing the user
				               // a dialog.
				               try {
				                   // Show the dialog by calling startResolutionForResult(),
				                   // and check the result in onActivityResult().
				                   status.startResolutionForResult(
				                		   LaunchScreenActivity.this, REQUEST_CHECK_SETTINGS);
				               } catch (IntentSender.SendIntentException e) {
				                   // Ignore the error.
				               }
				               break;
				           case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
				               // Location settings are not satisfied. However, we have no way
				               // to fix the settings so we won't show the dialog.
				        	   startGettingLocation();
				               break;
				           default:{
				        	   startGettingLocation();
				           }
				       }
				   }

				
			});
		}

		
		
		/**
		 * Clears the item being sold in GlobalData, even when path is null, then deletes each
		 * plain file directly inside the folder; subfolders and their contents are left. A missing
		 * folder or an unreadable listing deletes nothing.
		 */
		public void deleteDirectory(File path) {
			
			GlobalData.mSellingItem = null;
			
			if (path != null) {
				
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
				prefs.getAll();

				// Get list of pictures in directory.
				if (path.exists()) {
					File[] files = path.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (!files[i].isDirectory()) {
								deleteImage(files[i]);
							}
						}
					}
				}
			}
		}
		
		/**
		 * Finds the media store row whose stored path matches the file and deletes that row when
		 * found, then deletes the file itself, so files the media store never indexed are removed
		 * too. A failed file delete is ignored.
		 */
		public void deleteImage(File file) {
			
			 String[] projection = { MediaStore.Images.Media._ID };

		     String selection = MediaStore.Images.Media.DATA + " = ?";
		     String[] selectionArgs = { file.getAbsolutePath() };

		     Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		     ContentResolver contentResolver = getContentResolver();
		     Cursor c = contentResolver.query(queryUri, projection, selection,
		                                selectionArgs, null);
		     if (c.moveToFirst()) {
		    	 
		         // We found the ID. Deleting the item via the content provider will also remove the file
		         long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		         
		         Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		         contentResolver.delete(deleteUri, null, null);
		     } 
		     try {
		       file.delete();
		     } catch (Exception e) {  
		     }
		     
		     c.close();
		}
	
}
