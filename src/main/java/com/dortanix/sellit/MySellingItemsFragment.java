/*
 * Shows the signed-in user's own listings in a grid and lets them view, edit, mark as sold or
 * delete each one. The grid is bound to the shared GlobalData.mCurrentSellingItemList. Every
 * resume or pull-to-refresh posts to the item list endpoint, and ListUserItemsResponseHandler
 * swaps in the returned list and refills the adapter. Status changes go through the item status
 * endpoint, and a successful one triggers a reload; a 401 from any of these calls clears the
 * session and starts the login flow. Upload progress for a listing being posted arrives as intents
 * through handleUploadMessage, which stores it in public fields and redraws a banner when the
 * fragment is visible.
 */
package com.dortanix.sellit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dortanix.sellit.models.BaseAPIRequest;
import com.dortanix.sellit.models.BaseAPIResponse;
import com.dortanix.sellit.models.ListUserItemsResponse;
import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.models.SetItemStatusRequest;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.moe.pushlibrary.MoEHelper;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MySellingItemsFragment extends BaseFragment {

	private GridView mListView;
	private BuyingItemListAdapter mAdapter;
	private SwipeRefreshLayout mSwipeLayout;
	private SwipeRefreshLayout mNoResultsLayout;
	/**
	 * The item menu currently or last shown. It is kept so a tap while the menu is open does not
	 * stack a second one, and so onPause and onStop can close it.
	 */
	AlertDialog mOptionsDialog;
	/**
	 * Loading dialog for a status change. deleteItem and markItemAsSold each overwrite it, so only
	 * the latest one is reachable from here.
	 */
	ProgressDialog mDialog;
	/**
	 * Created with the fragment, so its runnables run on the looper of the thread that built it.
	 * It holds only the delayed spinner runnable, which the list response cancels.
	 */
	private final android.os.Handler mRefreshHandler = new android.os.Handler();

	/**
	 * Upload banner views, bound in onCreateView and redrawn by updateUploadProgress.
	 */
	public RelativeLayout mUploadProgressLayout;
	public ProgressBar mUploadProgressBar;
	public TextView mUploadProgressText;
	public ImageView mUploadProgressThumb;
	public ImageView mUploadProgressRetry;
	public ImageView mUploadProgressStop;

	/**
	 * Upload state written by handleUploadMessage. It outlives the view, so a banner rebuilt in
	 * onCreateView shows the latest state.
	 */
	public boolean mShowUploadProgress = false;
	public boolean mIsUploadError = false;
	public int mUploadProgress = 0;
	public String mUploadThumb;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {
		// The flag is raised only while the profile tabs are rebuilt, and it is dropped before tab
		// 1 is selected, so that selection reaches the tab listener with the flag cleared.
		mActivity.mTabHack = true;
		ActionBar actionbar = mActivity.getSupportActionBar();
		// Tabs are rebuilt only when the bar is not already in tab mode; otherwise the existing
		// tabs are kept as they are.
		if(actionbar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS){
			actionbar.removeAllTabs();
			actionbar.addTab(actionbar.newTab()
					.setText(" Settings").setTabListener(mActivity.mProfileTabListener).setTag( 0 ).setIcon(R.drawable.button_tab_settings));
			actionbar.addTab(actionbar.newTab()
					.setText(" Selling").setTabListener(mActivity.mProfileTabListener).setTag( 1 ).setIcon(R.drawable.button_tab_selling));
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);	
		}
		mActivity.mTabHack = false;
		// Index 1 is the Selling tab added above, and the selection is changed only when another
		// tab is current.
		if( actionbar.getSelectedNavigationIndex() != 1 ){
			actionbar.setSelectedNavigationItem( 1 );
		}
		mActivity.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		actionbar.setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout, null, false));
		((TextView) mActivity.findViewById(R.id.action_bar_title)).setText("My Account");
		mActivity.findViewById(R.id.action_bar_title).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.button_left_actionbar).setVisibility(View.GONE);
		mActivity.findViewById(R.id.action_bar_button_save).setVisibility(View.GONE);
		mActivity.findViewById(R.id.button_chat_actionbar).setVisibility(View.VISIBLE);
		mActivity.updateChatIcon(false);
		// The navigation drawer stays locked closed while this screen is shown.
		mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		Log.i("SELL IT", "ON CREATE VIEW FRAGMENT");
		View view = aInflater.inflate(R.layout.discover_fragment_layout, aContainer, false);
		// The discover layout is reused, with its top bar hidden.
		view.findViewById(R.id.discover_fragment_bar).setVisibility(View.GONE);
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {
				refreshMySellingItemList();
			}
		});
		mNoResultsLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_no_results);
		mNoResultsLayout.setVisibility(View.GONE);
		mListView = (GridView) view.findViewById(R.id.discover_fragment_list);


		// The adapter starts from the list already held in GlobalData, so cached items show at
		// once, before the refresh started in onResume replies.
		mAdapter = new BuyingItemListAdapter(mActivity, R.layout.discover_list_layout, GlobalData.mCurrentSellingItemList.getList());


		if(mListView != null){
			mListView.setAdapter(mAdapter);
		}


		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {	
				// Opens the menu only if none is showing. openItemOptionsDialog returns null when
				// the fragment is not visible, which leaves the next tap free to try again.
				if( mOptionsDialog == null || !mOptionsDialog.isShowing()){
					mOptionsDialog = openItemOptionsDialog( aPosition );
				}
			}
		});

		// Triple the default scroll friction, so flings stop sooner.
		mListView.setFriction(ViewConfiguration.getScrollFriction() * 3);

		mUploadProgressLayout = (RelativeLayout) view.findViewById(R.id.discover_fragment_upload_progress_layout);
		mUploadProgressThumb = (ImageView) view.findViewById(R.id.discover_fragment_upload_thumbnail);
		
		mUploadProgressBar = (ProgressBar) view.findViewById(R.id.discover_fragment_upload_progress_bar);
		mUploadProgressText = (TextView) view.findViewById(R.id.discover_fragment_upload_progress_text);
		mUploadProgressStop = (ImageView) view.findViewById(R.id.discover_fragment_upload_cancel);
		mUploadProgressStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.cancelUploadItem();
			}
		});
		mUploadProgressRetry = (ImageView) view.findViewById(R.id.discover_fragment_upload_retry);
		mUploadProgressRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.retryUploadItem();
			}
		});
		// Applies any upload state received while the view did not exist.
		updateUploadProgress();
		return view;
	}
	
	/**
	 * Reads only the upload fields. On error the bar is filled to 100 in red and retry is shown;
	 * otherwise the bar shows mUploadProgress in green. The thumbnail is loaded by Picasso from a
	 * local file path and fitted to the view.
	 */
	private void updateUploadProgress(){
		if (mShowUploadProgress) {
			mUploadProgressLayout.setVisibility(View.VISIBLE);
			if (mUploadThumb != null) {
				Picasso.with(mActivity)
						.load(new File(mUploadThumb))
						.fit()
						.into(mUploadProgressThumb);
			}
			if (!mIsUploadError) {
				mUploadProgressRetry.setVisibility(View.GONE);
				mUploadProgressBar.setProgress(mUploadProgress);
				mUploadProgressBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.upload_progress_bar_green));
				mUploadProgressText.setText(mActivity.getResources().getString(R.string.upload_progress_posting));
			} else {
				mUploadProgressRetry.setVisibility(View.VISIBLE);
				mUploadProgressBar.setProgress(100);
				mUploadProgressBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.upload_progress_bar_red));
				mUploadProgressText.setText(mActivity.getResources().getString(R.string.upload_progress_failed));
			}
		} else
			mUploadProgressLayout.setVisibility(View.GONE);
	}
	
	public void handleUploadMessage(Context context, Intent intent){
		// Each extra defaults to -1, so only keys present with a value of 0 or more take effect.
		// They apply in a fixed order: progress and thumbnail, then DONE resets, then START shows
		// the banner and clears the error, then ERROR sets it. An intent with START and ERROR both
		// set leaves the banner shown in the error state, while one with only
		// UPLOAD_PROGRESS_PERCENT 40 changes just the percentage.
		int newProgress = intent.getIntExtra("UPLOAD_PROGRESS_PERCENT", -1);
		if(newProgress >= 0 ){ mUploadProgress = newProgress; }
		String thumb = intent.getStringExtra("UPLOAD_PROGRESS_THUMB");
		if(thumb != null ){ mUploadThumb = thumb; }
		if(intent.getIntExtra("UPLOAD_PROGRESS_DONE", -1) >= 0 ){ mUploadProgress = 0; mUploadThumb = null; mShowUploadProgress = false; }
		if(intent.getIntExtra("UPLOAD_PROGRESS_START", -1) >= 0 ){ mShowUploadProgress = true; mIsUploadError = false; }
		if(intent.getIntExtra("UPLOAD_PROGRESS_ERROR", -1) >= 0 ){ mIsUploadError = true; }
		// State is stored even when the fragment is hidden; redrawing is skipped then and left to
		// onCreateView. runOnUiThread keeps the view updates on the main thread, whatever thread
		// delivers the intent.
		if(isVisible()){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateUploadProgress();
				}
			});
		}
	}

	/**
	 * The spinner is turned on after 200 ms on this thread's looper while the request runs, unless
	 * a reply has come first. The request sends no parameters, because getNameValuePairList
	 * returns null.
	 */
	public void refreshMySellingItemList(){

		// ListUserItemsResponseHandler removes this runnable, so a reply within 200 ms never shows
		// the spinner.
		mRefreshHandler.postDelayed(new Runnable() { 
			@Override 
			public void run() {
				mSwipeLayout.setRefreshing(true);
			} 
		}, 200); 


		// The reply goes to ListUserItemsResponseHandler, which replaces the shared list.
		APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "item/listuseritems", SellItApplication.ConnectionMethod.POST,
				new BaseAPIRequest()
		{
			@Override
			public ArrayList<NameValuePair> getNameValuePairList() {
				return null;
			}
		}, new ListUserItemsResponseHandler());
	}

	public void viewItem( int position ){
		// The tab in use is pushed before the details fragment, and the profile tab identifier
		// after it. The details fragment is created with no arguments, so the chosen position is
		// left on the activity in mSellItItemIndex.
		mActivity.mTabStack.push( mActivity.mCurrentTab );
		mActivity.mSellItItemIndex = position;
		mActivity.mProductDetailsFragment = new ProductDetailsFragment();    		
		mActivity.pushFragments( "tab_profile_identifier", mActivity.mProductDetailsFragment, false, true );
		mActivity.mTabStack.push( "tab_profile_identifier" );                           		
	}

	public void editItem( int position ){
		// Two separate SellItItem objects are built from the same list entry: one goes in
		// GlobalData.mEditItem and one on the new details fragment. The profile tabs are then
		// swapped for the sell tabs. The Photos label carries the image count, so an item with 3
		// images reads " Photos (3)". Unlike onCreateView, tab 1 is selected while mTabHack is
		// still set.
		GlobalData.mEditItem = new SellItItem( GlobalData.mCurrentSellingItemList.getList().get( position ) );
		ActionBar actionbar = mActivity.getSupportActionBar();
		mActivity.mTabHack = true;
		actionbar.removeAllTabs();
		actionbar.addTab(actionbar.newTab()
				.setText(" Photos (" + GlobalData.mCurrentSellingItemList.getList().get( position ).images.size() + ")").setTabListener(mActivity.mSellTabListener).setTag( 0 ).setIcon(R.drawable.button_tab_photos));
		actionbar.addTab(actionbar.newTab()
				.setText(" Details").setTabListener(mActivity.mSellTabListener).setTag( 1 ).setIcon(R.drawable.button_tab_details));
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setSelectedNavigationItem( 1 );
		mActivity.mTabHack = false;
		mActivity.mSellDetailsFragment = new SellItemDetailsFragment();
		mActivity.mSellDetailsFragment.mSellitItem = new SellItItem( GlobalData.mCurrentSellingItemList.getList().get( position ) );
		mActivity.pushFragments( "tab_profile_identifier", mActivity.mSellDetailsFragment, false, true );
		mActivity.mTabStack.push( "tab_profile_identifier" );
	}

	public void deleteItemPopup( final int position ){

		// Confirmation before removing an approved item. The positive button, labelled NO, only
		// deletes. The negative button, labelled YES, marks the item sold with shouldDeleteAfter
		// set, so it is deleted once the sold status is saved.
		final Dialog alertDialog = new Dialog(mActivity, R.style.MyDialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.dialog_layout);

		TextView title = (TextView)alertDialog.findViewById(R.id.dialog_title);
		TextView message = (TextView)alertDialog.findViewById(R.id.dialog_message);		

		title.setText("Delete item");
		message.setText("This item has been removed from your selling list. \n \n Did you sell it?");

		LinearLayout buttonLayout = (LinearLayout)alertDialog.findViewById(R.id.dialog_two_button_layout);

		buttonLayout.setVisibility(View.VISIBLE);

		Button buttonPositive = (Button)alertDialog.findViewById(R.id.dialog_button_positive);
		Button buttonNegative = (Button)alertDialog.findViewById(R.id.dialog_button_negative);
		
		buttonPositive.setText("NO");	
		buttonPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
				deleteItem(position);
			}
		});  
			 

		buttonNegative.setText("YES");	
		buttonNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
				markItemAsSold(position, true);
			}
		});		

		// A touch outside the dialog does not close it.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

	}	

	/**
	 * The loading dialog closes whatever the outcome. On 200 with status "OK" the list reloads. A
	 * 401 sends the user to login, and any other code reports a connection error.
	 */
	public void deleteItem( final int position ){
		
		mDialog = PopupHelper.showLoadingDialog(mActivity, "Deleting Item");		

		Log.d("SELL IT", "CALL ADD/EDIT ITEM WITH PARAMS: " + GlobalData.mCurrentSellingItemList.getList().get( position ).toString() );				

		// The item id is read from the shared list at position, so position must index the same
		// item the user picked.
		SetItemStatusRequest newRequest = new SetItemStatusRequest();
		newRequest.itemid = GlobalData.mCurrentSellingItemList.getList().get(position).itemid;
		newRequest.itemstatus = "deleted";

		APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "item/setitemstatus", SellItApplication.ConnectionMethod.POST, newRequest, new MyMultipartResponseListener() {

			@Override
			public void onTransactionDone(int aResponseCode, String aJSONResponse) {
				Log.d("SELL IT", "RESULT FROM DELETEITEM" + aJSONResponse);
				BaseAPIResponse newResponse = new BaseAPIResponse();
				newResponse = (BaseAPIResponse) newResponse.initWithString(aJSONResponse);
				// A 200 whose body does not parse, or whose status is not OK, just closes the
				// dialog without any message.
				if( aResponseCode == 200 ){
					if( newResponse != null && newResponse.status != null && newResponse.status.compareTo("OK") == 0 ){
						mDialog.dismiss();
						refreshMySellingItemList();
						// The analytics fields are read from the shared list at the same position.
						// A JSONException is swallowed, so the event is still sent with whatever
						// fields were put before the failure.
						JSONObject obj = new JSONObject();

						try{
							obj.put("Item_ID", GlobalData.mCurrentSellingItemList.getList().get(position).itemid);
							obj.put("Item_Title", GlobalData.mCurrentSellingItemList.getList().get(position).title);
							obj.put("Item_Description", GlobalData.mCurrentSellingItemList.getList().get(position).description);
							obj.put("Item_Category", GlobalData.mCurrentSellingItemList.getList().get(position).category);
							obj.put("Item_Category_ID ",GlobalData.mCurrentSellingItemList.getList().get(position).categoryid);
							obj.put("Item_Price", GlobalData.mCurrentSellingItemList.getList().get(position).price);
						}catch(JSONException e){

						}

						MoEHelper.getInstance(mActivity).trackEvent("Delete_Item", obj);
					}else {
						mDialog.dismiss();
					}
				}else if( aResponseCode == 401 ){
					mDialog.dismiss();
					redirectToLogin();
				}else {
					mDialog.dismiss();
					mActivity.onConnectionError();
				}
			}					
		});
		
	}

	public void markItemAsSold( final int position, final boolean shouldDeleteAfter ){

		// Sets the status to "sold". On success several analytics events fire, then the flow
		// either chains into deleteItem or reloads the list.
		mDialog = PopupHelper.showLoadingDialog(mActivity, "Setting item as sold");

		SetItemStatusRequest newRequest = new SetItemStatusRequest();
		newRequest.itemid = GlobalData.mCurrentSellingItemList.getList().get(position).itemid;
		newRequest.itemstatus = "sold";

		APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "item/setitemstatus",
				SellItApplication.ConnectionMethod.POST, newRequest, new MyMultipartResponseListener() {

			@Override
			public void onTransactionDone(int aResponseCode, String aJSONResponse) {
				Log.d("SELL IT", "RESULT FROM DELETEITEM" + aJSONResponse);
				BaseAPIResponse newResponse = new BaseAPIResponse();
				newResponse = (BaseAPIResponse) newResponse.initWithString(aJSONResponse);
				if( aResponseCode == 200 ){
					if( newResponse != null && newResponse.status != null && newResponse.status.compareTo("OK") == 0 ){
						mDialog.dismiss();

						// One label is shared by the analytics calls. For title Bike, id 42 and
						// price 100, item reads "Bike id:42 value:100".
						String event = "Item sold";
						String item = (GlobalData.mCurrentSellingItemList.getList().get(position).title + " id:"
						+ GlobalData.mCurrentSellingItemList.getList().get(position).itemid + " value:" 
								+ GlobalData.mCurrentSellingItemList.getList().get(position).price);

						NanigansEventManager.getInstance().trackNanigansEvent(NanigansEventManager.TYPE.USER, 
								event,
								new NanigansEventParameter("user_id", GlobalData.mCurrentUser.id),
								new NanigansEventParameter("item:", item));

						HashMap<String, String> myParameters = new HashMap<String, String>();
						myParameters.put("item", item);
						FlurryAgent.logEvent(event, myParameters);

						// The tracker takes the user id as its client id, the event label as
						// category and the item string as action.
						Tracker t = ((SellItApplication)mActivity.getApplication()).getTracker(SellItApplication.TrackerName.APP_TRACKER);
						t.setAppName("sell it");
						t.setClientId(GlobalData.mCurrentUser.id + "");
						t.send(new HitBuilders.EventBuilder().setCategory(event).setAction(item).build());

						JSONObject obj = new JSONObject();

						try{
							obj.put("Item_ID", GlobalData.mCurrentSellingItemList.getList().get(position).itemid);
							obj.put("Item_Title", GlobalData.mCurrentSellingItemList.getList().get(position).title);
							obj.put("Item_Description", GlobalData.mCurrentSellingItemList.getList().get(position).description);
							obj.put("Item_Category", GlobalData.mCurrentSellingItemList.getList().get(position).category);
							obj.put("Item_Category_ID ",GlobalData.mCurrentSellingItemList.getList().get(position).categoryid);
							obj.put("Item_Price", GlobalData.mCurrentSellingItemList.getList().get(position).price);
						}catch(JSONException e){

						}
						MoEHelper.getInstance(mActivity).trackEvent("Sold_Item", obj);

						// The sold dialog was already dismissed above. deleteItem opens its own
						// loading dialog, takes over mDialog, and does the reload itself on
						// success.
						if( shouldDeleteAfter ){
							deleteItem( position );
						}else{
							refreshMySellingItemList();
						}
					}else {
						mDialog.dismiss();
					}
				}else if( aResponseCode == 401 ){
					mDialog.dismiss();
					redirectToLogin();
				}else {
					mDialog.dismiss();
					mActivity.onConnectionError();
				}
			}					
		});

	}

	/**
	 * Handles every reply to the list request, whatever its code.
	 */
	private class ListUserItemsResponseHandler implements MyMultipartResponseListener{

		@Override
		public void onTransactionDone(int aResponseCode, String aJSONResponse) {
			Log.i("SELL IT", "RESPONSE FROM GET SELLING ITEM LIST= " + aJSONResponse +  
					"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			ListUserItemsResponse newResponse = new ListUserItemsResponse();
			newResponse = (ListUserItemsResponse) newResponse.initWithString(aJSONResponse);
			// The delayed spinner runnable is cancelled before the indicator is stopped, so the
			// spinner is cleared on every outcome, errors included.
			mRefreshHandler.removeCallbacksAndMessages(null);
			mSwipeLayout.setRefreshing( false );
			if( aResponseCode == 200 ){
				if( newResponse != null && newResponse.status != null && newResponse.status.compareTo("OK") == 0 ){
					// The global list is replaced by the response data, not merged, and the
					// adapter is cleared and refilled from it. A 200 without status OK leaves the
					// shown items as they were.
					GlobalData.mCurrentSellingItemList = newResponse.data;		
					mAdapter.clear();
					mAdapter.addAll(GlobalData.mCurrentSellingItemList.getList());
					mAdapter.notifyDataSetChanged();
				}
			}
			else if( aResponseCode == 401 ){
				redirectToLogin();
			}
			else {
				Log.i("SELL IT", "RESPONSE FROM GET SELLING ITEM LIST FAILED= " + aJSONResponse);
				mActivity.onConnectionError();
			}
		}
	}

	/**
	 * Picks the menu by the item's status code: "active" and "expired" get four actions, "sold"
	 * gets two, and any other code gets three. The which argument is the index of the tapped row
	 * in the chosen array resource, so each listener's cases must follow that array's order.
	 * Nothing is shown, and null is returned, when the fragment is not visible.
	 */
	private AlertDialog openItemOptionsDialog( final int aIndex) {
		if (!isVisible()){
			return null;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( getActivity(), R.style.AppCompatAlertDialogStyle);

		// Items not yet approved can be viewed, edited or deleted straight away, with no
		// confirmation.
		DialogInterface.OnClickListener clickListenerNotApproved = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch ( which ){
				case 0:
					viewItem( aIndex );
					break;
				case 1:
					editItem( aIndex );
					break;
				case 2:
					deleteItem( aIndex );
					break;
				default:
					break;
				}
			}
		};

		// Approved items add mark-as-sold, and delete goes through deleteItemPopup to ask whether
		// the item sold.
		DialogInterface.OnClickListener clickListenerApproved = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch ( which ){
				case 0:
					viewItem( aIndex );
					break;
				case 1:
					editItem( aIndex );
					break;
				case 2:
					markItemAsSold( aIndex, false );
					break;
				case 3:
					deleteItemPopup( aIndex );
					break;
				default:
					break;
				}
			}
		};

		// A sold item can only be viewed or deleted.
		DialogInterface.OnClickListener clickListenerSold = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch ( which ){
				case 0:
					viewItem( aIndex );
					break;
				case 1:
					deleteItem( aIndex );
					break;
				default:
					break;
				}
			}
		};

		AlertDialog dialog = null;

		// The code is lower-cased first, so the match ignores case; "Sold" picks the sold menu.
		switch (GlobalData.mCurrentSellingItemList.getList().get( aIndex ).itemstatuscode.toLowerCase()) {
		case "active":
		case "expired":
			dialogBuilder.setTitle(GlobalData.mCurrentSellingItemList.getList().get( aIndex ).title).setItems(R.array.item_options_array_approved, clickListenerApproved);
			dialog = dialogBuilder.create();
			break;
		case "sold":
			dialogBuilder.setTitle(GlobalData.mCurrentSellingItemList.getList().get( aIndex ).title).setItems(R.array.item_options_array_sold, clickListenerSold);
			dialog = dialogBuilder.create();
			break;
		default:
			dialogBuilder.setTitle(GlobalData.mCurrentSellingItemList.getList().get( aIndex ).title).setItems(R.array.item_options_array_not_approved, clickListenerNotApproved);
			dialog = dialogBuilder.create();
		}

		// A touch outside does not close the menu; it closes on a choice, or in onPause or onStop.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing the menu here keeps it from outliving the visible fragment; onStop does the
		// same.
		if( mOptionsDialog != null ){
			mOptionsDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list reloads every time the fragment resumes, not only on first display.
		refreshMySellingItemList();
	}

	@Override
	public void onStop() {
		super.onStop();
		if( mOptionsDialog != null ){
			mOptionsDialog.dismiss();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.i("SELL IT", "ON START FRAGMENT");
	}

	/**
	 * Leaves tab navigation and marks the user logged out. It then clears the stored auth token
	 * and the chat cache, and starts the login flow for the profile tab with the listener below.
	 */
	public void redirectToLogin(){
		OnLoggedInListener newLoginListener = new OnLoggedInListener(){

			@Override
			public void onLoggedInSuccess() {
				super.onLoggedInSuccess();
				mActivity.mBlockFacebookButton = false;
				if(mActivity != null && mActivity.mProgressDialog != null) {
					mActivity.mProgressDialog.dismiss();
				}
				// After a successful login this fragment is pushed back onto the profile tab.
				mActivity.pushFragments( "tab_profile_identifier", mActivity.mySellingItemsFragment, false, true );
			}

			@Override
			public void onLoggedOut() {
				super.onLoggedOut();
			}

			@Override
			public void onSessionClosed() {
				super.onSessionClosed();
				if(mActivity != null && mActivity.mProgressDialog != null) {
					mActivity.mProgressDialog.dismiss();
				}
				mActivity.mBlockFacebookButton = false;
			}            		

			@Override
			public void onLoginFail() {
				// On failure the progress dialog is closed and a connection error is reported.
				super.onLoginFail();
				mActivity.mBlockFacebookButton = false;
				if(mActivity != null && mActivity.mProgressDialog != null) {            			
					mActivity.mProgressDialog.dismiss();
				}
				mActivity.onConnectionError();
			}
			
			@Override
			public void onRegistered() {
				// A new registration goes to the discover screen instead of back to this list.
				mActivity.goToDiscover();
			}

		};
		mActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		GlobalData.mIsUserLoggedin = false;
		Utils.clearAuthToken(this.mActivity);
		ChatDataSource.ClearChatCache();
		mActivity.startLoginFlow(newLoginListener, "tab_profile_identifier");
	}
}
