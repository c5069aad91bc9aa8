/*
 * Shows the signed-in user's account screen: profile picture, name and join date, newsletter and
 * email-notification switches, help and rating links, share buttons and logout. onCreate rebuilds
 * the action-bar tabs, onCreateView wires the controls, and all of them read and write the shared
 * GlobalData.mCurrentUser. A tapped photo goes to an external picker; onActivityResult shrinks,
 * rotates and saves the chosen image as a JPEG, setProfilePicture uploads it, and
 * refreshProfilePicture loads the URL the server returns. Each switch saver keeps its own
 * in-flight flag so one request per setting runs at a time, and a 401 from the upload or the
 * savers leads to redirectToLogin.
 */
package com.dortanix.sellit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanix.sellit.UIUtils.RoundedTransformationBuilder;
import com.dortanix.sellit.models.BaseAPIRequest;
import com.dortanix.sellit.models.BaseAPIResponse;
import com.dortanix.sellit.models.LogoutRequest;
import com.dortanix.sellit.models.SearchSettingsModel;
import com.dortanix.sellit.models.SetNewsletterEmailStatus;
import com.dortanix.sellit.models.SetProfilePictureResponse;
import com.dortanix.sellit.models.User;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.moe.pushlibrary.MoEHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.jivesoftware.smack.packet.Presence;

public class ProfileFragment extends BaseFragment
{
	/**
	 * Filled in onCreateView and reused by refreshProfilePicture, so refreshProfilePicture must
	 * not run before the view exists.
	 */
	ImageView mProfileImage;
	
	/**
	 * True while a newsletter save request is in flight; saveNewsletterState ignores calls while
	 * it is set and every response branch clears it.
	 */
	public boolean mIsNewsletterStateChanging = false;
	/**
	 * Same in-flight guard as the newsletter flag, but for saveEmailNotificationState.
	 */
	public boolean mIsEmailNotificationStateChanging = false;
	
	/**
	 * Assigned in onCreateView; onResume and the save callbacks read them, so both rely on the
	 * view having been created.
	 */
	SwitchCompat mNewsletterSwitch;
	SwitchCompat mEmailSwitch;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Resyncs the switches with the stored user each time the fragment resumes, so a switch
		// left showing a value the server rejected returns to the saved value (1 means on,
		// anything else off).
		mNewsletterSwitch.setChecked(GlobalData.mCurrentUser.newsletter == 1);
		mEmailSwitch.setChecked(GlobalData.mCurrentUser.emailnotification == 1);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceBundle)
	{
		super.onCreate(savedInstanceBundle);

		Log.d("SELL IT", "ON CREATE FRAGMENT PROFILE");

		// The tabs are rebuilt on each creation: old tabs are removed first so repeated visits do
		// not stack duplicates.
		android.support.v7.app.ActionBar actionbar = mActivity.getSupportActionBar();
		// The activity flag is raised only while tabs are removed and re-added and lowered at the
		// end, so activity code that reads it can tell these programmatic tab changes apart from a
		// user picking a tab.
		mActivity.mTabHack = true;
		actionbar.removeAllTabs();

		// Both tabs share mProfileTabListener. The tags 0 and 1 are what tell the two tabs apart.
		actionbar.addTab(actionbar.newTab()
												.setText(" Settings")
												.setTabListener(mActivity.mProfileTabListener)
												.setTag(0)
												.setIcon(R.drawable.button_tab_settings));

		actionbar.addTab(actionbar.newTab()
							.setText(" Selling")
							.setTabListener(mActivity.mProfileTabListener)
							.setTag(1)
							.setIcon(R.drawable.button_tab_selling));		
		
		// Tab mode is switched on only after both tabs exist; redirectToLogin later switches back
		// to standard mode.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActivity.mTabHack = false;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.profile_settings_layout, container, false);
		// The custom action-bar layout is inflated and set before the findViewById calls below,
		// which look its views up through the activity rather than this fragment's view.
		mActivity.getSupportActionBar().setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout, null, false));
		
		((TextView)mActivity.findViewById(R.id.action_bar_title)).setText("My Account");
		mActivity.findViewById(R.id.action_bar_title).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.button_left_actionbar).setVisibility(View.GONE);
		mActivity.findViewById(R.id.action_bar_button_save).setVisibility(View.GONE);
		
		mActivity.findViewById(R.id.button_chat_actionbar).setVisibility(View.VISIBLE);
		mActivity.updateChatIcon(false);

		// Locking the drawer closed keeps it from being swiped open on this screen.
		mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mProfileImage = (ImageView)view.findViewById(R.id.profile_settings_picture);
                mProfileImage.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        // Request code 2 here must match the check in onActivityResult, which
                        // expects the picker to return a file path in the "single_path" extra.
                        Intent photoPickerIntent = new Intent("luminous.ACTION_PICK");
                        startActivityForResult(photoPickerIntent, 2);
                    }
                });

		// Shows any existing picture right away; it does nothing when the stored URL is null or
		// empty.
		refreshProfilePicture();

		Log.d("SELL IT", "CURRENT USER" + GlobalData.mCurrentUser.toString());

                TextView name = ((TextView) view.findViewById(R.id.profile_settings_name));
                // A null last name is replaced in the shared user object itself, so this label and
                // later readers see "" instead of the text "null".
                if (GlobalData.mCurrentUser.lastname == null)
                    GlobalData.mCurrentUser.lastname = "";
                name.setText(GlobalData.mCurrentUser.firstname + " " + GlobalData.mCurrentUser.lastname);
                TextView memberSince = (TextView) view.findViewById(R.id.profile_settings_member_since);
                SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
                // createdat is in seconds; multiplying by 1000L keeps the math in long. For
                // example 1,400,000,000 × 1000 far exceeds the int maximum of 2,147,483,647 and
                // would wrap if done in int.
                Date date = new Date(GlobalData.mCurrentUser.createdat * 1000L);
                memberSince.setText("Member since: " + dateformat.format(date));

                RelativeLayout termsButton = (RelativeLayout) view.findViewById(R.id.terms);
                termsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "http://shop.example/terms.html";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });

                mNewsletterSwitch = (SwitchCompat) view.findViewById(R.id.newsletter_checkbox);
                // The click listener, not a checked-change listener, triggers the save, so the
                // setChecked calls here and in onResume never start a request.
                mNewsletterSwitch.setChecked(GlobalData.mCurrentUser.newsletter == 1);
                mNewsletterSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The switch has already flipped when the click arrives, so isChecked is
                        // the new value the user wants.
                        saveNewsletterState(((SwitchCompat) view).isChecked());
                    }
                });

                mEmailSwitch = (SwitchCompat) view.findViewById(R.id.email_checkbox);
                mEmailSwitch.setChecked(GlobalData.mCurrentUser.emailnotification == 1);
                mEmailSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveEmailNotificationState(((SwitchCompat) view).isChecked());
                    }
                });

                RelativeLayout feedbackButton = (RelativeLayout) view.findViewById(R.id.feedback);
                feedbackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Feedback is handled entirely by the activity's message dialog; the empty
                        // string is passed as its text.
                        mActivity.showMessageDialog(GlobalData.MessageType.MESSAGE_ZENDESK_FEEDBACK, "");
                    }
                });

                RelativeLayout rateButton = (RelativeLayout) view.findViewById(R.id.lovesellit);
                rateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("market://details?id=com.dortanix.sellit");
                        Log.d("SELL IT", "OPENING URL: " + Uri.parse("market://details?id=" + mActivity.getApplicationContext().getPackageName()));
                        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // If no app can handle the market link, the exception is swallowed and the
                        // tap does nothing.
                        try {
                            mActivity.startActivity(rateAppIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                });

                RelativeLayout logoutButton = (RelativeLayout) view.findViewById(R.id.logout);
                logoutButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // Local cleanup runs first, before the server call: social login,
                                // stored token, chat cache and any pending upload are cleared, and
                                // the profile tab is switched off.
                                Utils.callFacebookLogout(mActivity.getApplicationContext());
                                Utils.clearAuthToken(mActivity.getApplicationContext());

                                ChatDataSource.ClearChatCache();
                                mActivity.cancelUploadItem();

                        mActivity.OnProfileSelected(false);

                        LogoutRequest request = new LogoutRequest();
                        // The server is told which device is logging out by the platform's
                        // ANDROID_ID value.
                        request.deviceid = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

                        mActivity.mProgressDialog = PopupHelper.showLoadingDialog(mActivity, "");

                        // The callback below runs the same cleanup whatever the status or body, so
                        // logout completes locally even when the server call fails.
                        APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "user/logout",
                            SellItApplication.ConnectionMethod.POST,
                            request,
                            new MyMultipartResponseListener()
                            {
                                @Override
                                public void onTransactionDone(int status, String response)
                                {
                                    Log.d("SELL IT", "RESPONSE FROM LOGOUT: " + response);


                                    // A fresh empty User replaces the current one, so later code
                                    // that reads GlobalData.mCurrentUser sees no account data.
                                    GlobalData.mCurrentUser = new User();

                                    MoEHelper.getInstance(mActivity).setUserAttribute("USER_ATTRIBUTE_UNIQUE_ID", "");

                                    // Only when the profile tab is the one showing is
                                    // OnProfileSelected(false) called a second time.
                                    if (mActivity.mCurrentTab.compareTo("tab_profile_identifier") == 0)
                                        mActivity.OnProfileSelected(false);

                                    mActivity.mProgressDialog.dismiss();

                                    // Search settings are recreated only if some existed; the new
                                    // ones keep the user's current location, so
                                    // GlobalData.mCurrentUserLocation must be non-null here,
                                    // restart from offset 0 with empty text, and are saved before
                                    // being flagged as changed.
                                    if (GlobalData.mItemSearchSettings != null)
                                    {
                                        GlobalData.mItemSearchSettings = new SearchSettingsModel();

                                        GlobalData.mItemSearchSettings.latitude = GlobalData.mCurrentUserLocation.getLatitude();
                                        GlobalData.mItemSearchSettings.longitude = GlobalData.mCurrentUserLocation.getLongitude();
                                        GlobalData.mItemSearchSettings.offset = 0;
                                        GlobalData.mItemSearchSettings.searchtext = "";
                                        GlobalData.mItemSearchSettings.resetSearch = true;
                                        GlobalData.mItemSearchSettings.saveToUserDefaults(mActivity.getApplicationContext());
                                        GlobalData.mItemSearchSettings.settingsChanged = true;
                                    }

                                    // Chat presence is set to unavailable before disconnecting,
                                    // and both steps are skipped when there is no connection or it
                                    // is already closed.
                                    if (OpenFireHelper.getInstance().getConnection() != null && OpenFireHelper.getInstance().getConnection().isConnected())
                                    {
                                        Presence presence = new Presence(Presence.Type.unavailable);
                                        OpenFireHelper.getInstance().getConnection().sendPacket(presence);
                                        OpenFireHelper.getInstance().getConnection().disconnect();
                                    }
                                }
                            });
                    }
                });
                Button faceBookButton = (Button)view.findViewById(R.id.profile_facebook);
                faceBookButton.setOnClickListener(new View.OnClickListener()
                {

                        @Override
                        public void onClick(View view) {
                                // Sharing is delegated to FacebookHelper with the shared UI helper
                                // and no extra content.
                                FacebookHelper.getInstance().shareOnFacebook(mActivity, GlobalData.uiHelper, null);

                        }
                });
                Button twitterButton = (Button)view.findViewById(R.id.profile_twitter);
                twitterButton.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View view)
                        {
                        // Twitter and SMS sharing go through the activity's message dialog with
                        // the same promotional text; only the message type differs.
                        mActivity.showMessageDialog(GlobalData.MessageType.MESSAGE_TWITTER, "Sell It is an app that helps you sell your stuff easily and it's free:\nhttps://play.google.com/store/apps/details?id=com.dortanix.sellit");
                        }
                });


                Button smsButton = (Button)view.findViewById(R.id.profile_message);
                smsButton.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View view)
                        {
                        mActivity.showMessageDialog(GlobalData.MessageType.MESSAGE_SMS, "Sell It is an app that helps you sell your stuff easily and it's free:\nhttps://play.google.com/store/apps/details?id=com.dortanix.sellit");

                }
                });


                Button emailButton = (Button)view.findViewById(R.id.profile_email);
                emailButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // ACTION_SENDTO with a mailto URI and an empty address limits the chooser
                        // to email apps and leaves the recipient for the user to enter.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","", null));

                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Just for you...");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Sell It is an app that helps you sell your stuff easily and it's free:\nhttps://play.google.com/store/apps/details?id=com.dortanix.sellit");
                                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                    }
                });
		
		return view;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("SELL IT", "ON ACTVITY SELL PHOTO FRAGMENT");

		// Only results for request code 2, the photo picker started in onCreateView, are handled;
		// a cancelled pick or a null or empty path leaves the picture unchanged.
		if (requestCode == 2)
		{
			if (resultCode == android.app.Activity.RESULT_OK) 
			{
				data.getData();

				
				String imgPath = data.getStringExtra("single_path");
				
				if (imgPath != null && imgPath.compareTo("") != 0)
				{
					Log.d("SELL IT", "imgPath = " + imgPath);
					
					// Processed images go to an Images folder on external storage, created on
					// demand; if it cannot be created nothing is saved or uploaded.
					String imageDirectoryPath = Environment.getExternalStorageDirectory().getPath() + "/Images";
			        File imageDirectory = new File(imageDirectoryPath);

			        boolean isDirectoryCreated = true;
			        
			        if(!imageDirectory.exists())
			        {
			            isDirectoryCreated = imageDirectory.mkdirs();
			        }

			        if(isDirectoryCreated)
			        {
			        	// The directory path has no trailing slash, so the name starts with one; a
			        	// millisecond timestamp gives each saved photo a new file name.
			        	String imageName = "/" + System.currentTimeMillis() + ".jpg";

						try
						{
							InputStream inputStream = new FileInputStream(imgPath);
							BitmapFactory.Options opt = new BitmapFactory.Options();
							// First pass reads only the image size without decoding pixels; the
							// stream is then closed and reopened because that pass consumed it.
							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(inputStream, null, opt);
							inputStream.close();

							int photoWidth = opt.outWidth;
							int photoHeight=opt.outHeight;

							// Decode bitmap with inSampleSize set
							inputStream = new FileInputStream(imgPath);
							opt = new BitmapFactory.Options();
							// Sample size is the larger of width/250 and height/250, so the
							// decoded image is cut down to roughly 250 pixels on its longer-scaled
							// side. For 4000x3000 it is max(16, 12) = 16, giving 250x187. The
							// decoder rounds sizes down to a power of two, so 3000x2000 gives 12,
							// used as 8, for 375x250. Images under 250 pixels give 0, which
							// decodes at full size.
							opt.inSampleSize = Math.max(photoWidth/250, photoHeight/250);
							Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
							inputStream.close();
                            
							// Center-crops and scales to a 300x300 square, freeing the larger
							// decoded bitmap.
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

							       int rotation = 0;

							       try
							       {
							            File imageFile = new File(imgPath);
							            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
							            // A missing Orientation tag defaults to normal, which
							            // leaves rotation at 0. Any failure reading EXIF also
							            // leaves rotation at 0.
							            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

							            // Only the three pure rotation values are applied;
							            // mirrored and other orientations fall to default and
							            // leave rotation at 0.
							            switch (orientation)
							            {
							                    case ExifInterface.ORIENTATION_ROTATE_90:
							                            rotation = 90;
							                            break;
							                    case ExifInterface.ORIENTATION_ROTATE_180:
							                    	rotation = 180;
							                            break;
							                    case ExifInterface.ORIENTATION_ROTATE_270:
							                            rotation = 270;
							                            break;
							                    default:
							                            break;
							            }
							       }
							       
							       catch(Exception e)
							       {
							               e.printStackTrace(); 
							       }
							       
							       // Rotation is applied after cropping, so the bitmap being
							       // rotated is always the 300x300 square and stays square.
							       if(0 != rotation)
							       {
							    	   Matrix matrix = new Matrix();
								       matrix.postRotate(rotation);
								       // createBitmap with the rotation matrix returns a new
								       // rotated bitmap; the final true turns on filtering while
								       // it is transformed.
								       bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
							       }

							       try
							       {
							           // Saved at JPEG quality 80; a write failure logs and
							           // returns, so no upload is attempted.
							           FileOutputStream fOut = new FileOutputStream(imageDirectoryPath + imageName);
							           // 100 means no compression, the lower you go, the stronger the compression
							           bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
							           fOut.close();
							       }
							             
							       catch (Exception e) 
							       {
							           Log.e("Image", e.getMessage(), e);
							           return;
							       }
							       
							     
				        }
						
						catch(IOException e)
						{
				            Log.e("Image", e.getMessage(), e);
				            return;
				        }
						
						catch(Exception e)
						{
				            Log.e("Image", e.getMessage(), e);
				            return;
				        }

				      // Runs after the try blocks, once the file was written; a failure above uploads nothing.
				      setProfilePicture(imageDirectoryPath + imageName);
			        }
			        else
			        {
			        	Log.d("SELL IT", "directory creation failed");
			        }
				}
			}
		}
	}
	
	
	private void setProfilePicture(String path)
	{
		// The server receives the single saved file path as the only entry in the file list.
		ArrayList<String> fileList = new ArrayList<>();
		fileList.add(path);
		
		APICaller.MakeAPICallWithFiles(mActivity, GlobalData.BASE_URL + "user/setprofilepicture",
				SellItApplication.ConnectionMethod.POST,
				new BaseAPIRequest()
				{		
					// The request carries no form fields, only the attached file, so the pair list
					// is null.
					@Override
					public ArrayList<NameValuePair> getNameValuePairList()
					{
						return null;
					}
				},
				
				new MyMultipartResponseListener()
				{
					@Override
					public void onTransactionDone(int status, String response)
					{
						Log.d("SELL IT", "RESPONSE FROM SET PROFILE PICTURE: " + response);
						
						
						SetProfilePictureResponse responseParser = new SetProfilePictureResponse();
						// The body is parsed before the status is checked; a null result is
						// treated as failure in the 200 branch.
						SetProfilePictureResponse parsedResponse = (SetProfilePictureResponse)responseParser.initWithString(response);
	
						if(status == 200) //ok
						{
							// A 200 whose status is not "OK" or has no data is ignored, leaving
							// the old picture; statuses other than 200 and 401 are ignored as
							// well.
							if(parsedResponse == null || parsedResponse.status == null || parsedResponse.status.compareTo("OK") != 0 || parsedResponse.data == null)
							{
							}
							
							
							else
							{
								// The new URL is stored on the shared user first, then the view is
								// reloaded on the UI thread because this callback may run on
								// another thread.
								GlobalData.mCurrentUser.profileimageurl = parsedResponse.data.profileimageurl;
								
								mActivity.runOnUiThread(new Runnable()
								{					
									@Override
									public void run()
									{
										refreshProfilePicture();
									}
								});
							}
						}
						
						else if(status == 401) // not logged in
						{
							redirectToLogin();
						}
					}
				},
				fileList);
	}
	
	
	public void refreshProfilePicture()
	{
		// Corner radius of 76dp with oval off gives rounded corners rather than a true oval.
		Transformation transformation = new RoundedTransformationBuilder()
                                          .cornerRadiusDp(76)
                                          .oval(false)
                                          .build();
		// With no stored URL the image view is left as it is, keeping whatever the layout shows.
		if (GlobalData.mCurrentUser.profileimageurl != null && GlobalData.mCurrentUser.profileimageurl.compareTo("") != 0) {
                    if (GlobalData.mCurrentUser.profileimageurl.indexOf("https") < 0)
                        GlobalData.mCurrentUser.profileimageurl = GlobalData.mCurrentUser.profileimageurl.replace("http", "https");

                    // fit() makes Picasso wait until the view is measured and scale to its size;
                    // the round placeholder shows until the download finishes.
                    Picasso.with(mActivity.getApplicationContext())
                            .load(GlobalData.mCurrentUser.profileimageurl)
                            .fit()
                            .placeholder(R.drawable.profile_placeholder_round)
                            .transform(transformation)
                            .into(mProfileImage);
                }
	}
	
	
	public void saveNewsletterState(boolean isChecked)
	{
		final ProfileFragment thisFragment = this;
		final boolean state = isChecked;
			
		// While a request is in flight this call does nothing, but the switch itself keeps the
		// user's latest position; the success path compares against it to send one more request.
		if(!mIsNewsletterStateChanging)
		{
			mIsNewsletterStateChanging = true;
			
			MyMultipartResponseListener page_handler = new MyMultipartResponseListener()
			{
				@Override
				public void onTransactionDone(int status, String response)
				{					
					Log.i("SELL IT", "RESPONSE FROM NEWSLETTER= " + response + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					
					BaseAPIResponse responseParser = new BaseAPIResponse();
					BaseAPIResponse parsedResponse = (BaseAPIResponse)responseParser.initWithString(response);
					
					if (status == 200) //OK
					{
						if(parsedResponse == null || parsedResponse.status == null || parsedResponse.status.compareTo("OK") != 0)
						{
							mIsNewsletterStateChanging = false;
						}
		
						else
						{
							// The new value is stored on the shared user and saved locally only
							// after the server confirms it.
							GlobalData.mCurrentUser.newsletter = state ? 1 : 0;
							GlobalData.mCurrentUser.saveToUserDefaults(thisFragment.mActivity);
							
							mIsNewsletterStateChanging = false;
							mActivity.runOnUiThread(new Runnable()
							{					
								@Override
								public void run()
								{
									// Catches toggles made while the request was pending. Example:
									// the user turns the switch on (a request for 1 is sent), then
									// off before the reply; after the reply the switch is off
									// while state is true, so a second save with false follows.
									if(mNewsletterSwitch.isChecked() != state) //if state changed during the save, save again
										saveNewsletterState(mNewsletterSwitch.isChecked());
								}
							});			        		
						}	
					}
					
					else if(status == 401) // not logged in
					{
						mIsNewsletterStateChanging = false;
						redirectToLogin();
					}
					
					else
					{
						// Any status other than 200 or 401 reports a connection error; the switch
						// is not moved back, and onResume restores it from the stored user later.
						mIsNewsletterStateChanging = false;
						mActivity.onConnectionError();
					}
				}
			};
			
			
			SetNewsletterEmailStatus request = new SetNewsletterEmailStatus();
			// The server takes the flag as 1 for on and 0 for off, the same encoding the user
			// object stores.
			request.status = isChecked ? 1 : 0;
			
			APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "user/setnewsletterstatus",
					SellItApplication.ConnectionMethod.POST,
					request,
					page_handler);
		}
	}
	
	
	public void saveEmailNotificationState(boolean isChecked)
	{
		final ProfileFragment thisFragment = this;
		final boolean state = isChecked;
			
		if(!mIsEmailNotificationStateChanging)
		{
			mIsEmailNotificationStateChanging = true;
			
			AsyncHttpResponseHandler asynch_page_handler = new AsyncHttpResponseHandler()
            {
				@Override
		        public void onSuccess(String response)
		        {		
					Log.i("SELL IT", "RESPONSE FROM EMAILNOTIFICATION= " + response + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		        	
					GlobalData.mCurrentUser.emailnotification = state ? 1 : 0;
					GlobalData.mCurrentUser.saveToUserDefaults(thisFragment.mActivity);
					
					mIsEmailNotificationStateChanging = false;
					mActivity.runOnUiThread(new Runnable()
					{					
						@Override
						public void run()
						{
							if(mEmailSwitch.isChecked() != state) //if state changed during the save, save again
								saveEmailNotificationState(mEmailSwitch.isChecked());
						}
					});			        		
		        }
		        

		        @Override
		        public void onFailure(Throwable error, String content)
		        {
					Log.i("SELL IT", "RESPONSE FROM EMAILNOTIFICATION FAILURE= " + content + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		        	
		        	mIsEmailNotificationStateChanging = false;
		        	mActivity.onConnectionError();
		        }
            };
			
			
			// Mirrors the newsletter handler: a 200 with status "OK" stores and saves the value,
			// then resends if the switch changed while waiting; 401 leads to login and other
			// statuses report a connection error.
			MyMultipartResponseListener page_handler = new MyMultipartResponseListener()
			{
				@Override
				public void onTransactionDone(int status, String response)
				{					
					Log.i("SELL IT", "RESPONSE FROM EMAILNOTIFICATION= " + response + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					
					BaseAPIResponse responseParser = new BaseAPIResponse();
					BaseAPIResponse parsedResponse = (BaseAPIResponse)responseParser.initWithString(response);
					
					if (status == 200) //OK
					{
						if(parsedResponse == null || parsedResponse.status == null || parsedResponse.status.compareTo("OK") != 0)
						{
							mIsEmailNotificationStateChanging = false;
						}
		
						else
						{
							GlobalData.mCurrentUser.emailnotification = state ? 1 : 0;
							GlobalData.mCurrentUser.saveToUserDefaults(thisFragment.mActivity);
							
							mIsEmailNotificationStateChanging = false;
							mActivity.runOnUiThread(new Runnable()
							{					
								@Override
								public void run()
								{
									if(mEmailSwitch.isChecked() != state) //if state changed during the save, save again
										saveEmailNotificationState(mEmailSwitch.isChecked());
								}
							});			        		
						}	
					}
					
					else if(status == 401) // not logged in
					{
						mIsEmailNotificationStateChanging = false;
						redirectToLogin();
					}
					
					else
					{
						mIsEmailNotificationStateChanging = false;
						mActivity.onConnectionError();
					}
				}
			};
			
			SetNewsletterEmailStatus request = new SetNewsletterEmailStatus();
			request.status = isChecked ? 1 : 0;
			
			// Uses the same request type as the newsletter save, sent to the email-notification
			// endpoint.
			APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "user/setemailnotification",
					SellItApplication.ConnectionMethod.POST,
					request,
					page_handler);
		}
	}
	
	
	public void redirectToLogin()
	{
		// Listener handed to the activity's login flow; it unblocks the Facebook button and closes
		// any progress dialog as each login outcome arrives.
		OnLoggedInListener oli = new OnLoggedInListener()
		{
			@Override
			public void onLoggedInSuccess()
			{
				super.onLoggedInSuccess();
				
				mActivity.mBlockFacebookButton = false;
				
				if(mActivity != null && mActivity.mProgressDialog != null)
					mActivity.mProgressDialog.dismiss();
				
				
				// After a successful login the selling-items fragment is pushed onto the profile
				// tab.
				mActivity.pushFragments("tab_profile_identifier", mActivity.mySellingItemsFragment, false, true);
			}
			
			
			@Override
			public void onLoggedOut()
			{
				super.onLoggedOut();				
			}
			
			
			@Override
			public void onSessionClosed()
			{
				super.onSessionClosed();
				
				if(mActivity != null && mActivity.mProgressDialog != null)
					mActivity.mProgressDialog.dismiss();
				
				mActivity.mBlockFacebookButton = false;
			}
			
			
			@Override
			public void onLoginFail()
			{
				super.onLoginFail();
				
				mActivity.mBlockFacebookButton = false;
				
				if(mActivity != null && mActivity.mProgressDialog != null)
					mActivity.mProgressDialog.dismiss();
				
				mActivity.onConnectionError();
			}
			
			
			@Override
			public void onRegistered()
			{	
				// A new registration sends the user to the discover screen instead of back to the
				// profile tab.
				mActivity.goToDiscover();
			}	
		};
		
		
		// Tab navigation is turned off before the login flow starts, removing the Settings and
		// Selling tabs set up in onCreate.
		mActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// The session is ended locally by clearing the logged-in flag, the stored token and the
		// chat cache before the login flow is started for the profile tab.
		GlobalData.mIsUserLoggedin = false;
		Utils.clearAuthToken(mActivity);
		ChatDataSource.ClearChatCache();
		mActivity.startLoginFlow(oli, "tab_profile_identifier");
	}
	
}
